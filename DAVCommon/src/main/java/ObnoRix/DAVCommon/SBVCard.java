/*
 * Holds constants shared by the vCard and calendar code: byte error codes 1 to 5, byte version
 * identifiers, and package-private strings for version numbers, block markers and error messages.
 */
package ObnoRix.DAVCommon;

public final class SBVCard {
  public final static byte SB_VCARDCAL_ERROR_VERSION          = 1;
  public final static byte SB_VCARDCAL_ERROR_FORMAT           = 2;
  public final static byte SB_VCARDCAL_ERROR_INTERNAL         = 3;
  public final static byte SB_VCARDCAL_ERROR_NON_EXPANDABLE   = 4;
  public final static byte SB_VCARDCAL_ERROR_UNSUPPORTED_VERSION  = 5;
  /**
   * Versions are numbered from 0 in ascending order, with -1 for unknown, so 2.1, 3.0 and 4.0 map
   * to 0, 1 and 2.
   */
  public final static byte SB_VCARDCAL_VERSION_UNKNOWN  = -1;
  public final static byte SB_VCARDCAL_VERSION_2_1      = 0;
  public final static byte SB_VCARDCAL_VERSION_3_0      = 1;
  public final static byte SB_VCARDCAL_VERSION_4_0      = 2;
  final static String SB_VCARDCAL_S_VERSION_2_1 = "2.1";
  final static String SB_VCARDCAL_S_VERSION_3_0 = "3.0";
  final static String SB_VCARDCAL_S_VERSION_4_0 = "4.0";
  final static String SB_VCAL_VERSION_2_0 = "2.0";
  final static String SB_DIRINFO_BEGIN = "BEGIN";
  final static String SB_DIRINFO_END = "END";
  /**
   * Each header and footer is the BEGIN or END keyword above, followed by a colon and the
   * component name.
   */
  final static String SB_VCARDCAL_HEADER = "BEGIN:VCARD";
  final static String SB_VCARDCAL_FOOTER = "END:VCARD";
  final static String SB_VCAL_HEADER = "BEGIN:VCALENDAR";
  final static String SB_VCAL_FOOTER = "END:VCALENDAR";
  final static String SWrongFormat = "Wrong vCard format";
  final static String SWrongVersion = "Wrong vCard version";
  final static String SInsertToEmptyListError = "Can not insert an item to empty list";
  final static String SNonExpandableComponent = "Component is not expandable";
  final static String SUnsupportedVersion = "Unsupported version";
}
