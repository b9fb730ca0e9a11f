package ObnoRix.PDF;

import org.freepascal.rtl.TObject;

/**
 * One line of custom text drawn in a signature widget: the text, its position from the widget's
 * lower left corner and its horizontal and vertical font size, all in points.
 */
public class TElPDFSignatureWidgetText extends TObject
{
	protected String FText;
	protected double FX;
	protected double FY;
	protected double FFontSizeX;
	protected double FFontSizeY;

	public TElPDFSignatureWidgetText()
	{
		super();
		FText = "";
		FFontSizeX = 10;
		FFontSizeY = 10;
	}

	public String getText()
	{
		return FText;
	}

	public void setText(String Value)
	{
		FText = Value;
	}

	public double getX()
	{
		return FX;
	}

	public void setX(double Value)
	{
		FX = Value;
	}

	public double getY()
	{
		return FY;
	}

	public void setY(double Value)
	{
		FY = Value;
	}

	public double getFontSizeX()
	{
		return FFontSizeX;
	}

	public void setFontSizeX(double Value)
	{
		FFontSizeX = Value;
	}

	public double getFontSizeY()
	{
		return FFontSizeY;
	}

	public void setFontSizeY(double Value)
	{
		FFontSizeY = Value;
	}
}
