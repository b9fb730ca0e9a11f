/*
 * Tests an expression evaluator through a subclass that resolves one variable and one function.
 * Each call of eval makes a fresh evaluator, sets the text and reads the result. The tests cover
 * arithmetic, operator grouping, logic and string joining, and syntax errors. They also check that
 * a failed parse drops the earlier result.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TElCustomExpressionEvaluatorTest {
	/**
	 * Supplies x as 4 and MAX of two numbers as a double; every other name gets null.
	 */
	static class Evaluator extends TElCustomExpressionEvaluator {
		@Override
		protected Object getVariableValue(String Name) {
			return "x".equals(Name) ? Integer.valueOf(4) : null;
		}

		@Override
		protected Object getFunctionResult(String Name, Object[] Arguments) {
			return "MAX".equals(Name) ? Math.max(((Number)Arguments[0]).doubleValue(), ((Number)Arguments[1]).doubleValue()) : null;
		}
	}

	private static Object eval(String s) {
		Evaluator e = new Evaluator();
		e.setExpression(s);
		return e.getResultValue();
	}

	@Test
	void evaluatesWithVariables() {
		assertEquals(14.0, ((Number)eval("2*(x+3)")).doubleValue());
		// left grouping, precedence, unary minus, functions
		assertEquals(1.0, ((Number)eval("10 - 4 - 5")).doubleValue());
		// -x + 2 gives -2 only if unary minus binds to x before the addition; applied to x + 2 it
		// would give -6.
		assertEquals(-2.0, ((Number)eval("-x + 2")).doubleValue());
		assertEquals(7.0, ((Number)eval("MAX(x, 7)")).doubleValue());
		assertEquals(Boolean.TRUE, eval("x >= 4 AND NOT x = 5"));
		assertEquals("ab", eval("'a' + \"b\""));
	}

	@Test
	void syntaxErrorsRaise() {
		Evaluator e = new Evaluator();
		assertThrows(EElExprParsingError.class, () -> e.setExpression("2*(x+"));
		assertThrows(EElExprParsingError.class, () -> eval("2 x"));
	}

	@Test
	void aNewExpressionThatFailsToParseLeavesNoOldResult() {
		Evaluator e = new Evaluator();
		e.setExpression("x+1");
		assertEquals(5.0, ((Number)e.getResultValue()).doubleValue());
		assertThrows(EElExprParsingError.class, () -> e.setExpression("2*(x+"));
		// After the failed setExpression, getResultValue raises instead of returning the 5 from
		// "x+1".
		assertThrows(EElExprParsingError.class, () -> e.getResultValue());
	}
}
