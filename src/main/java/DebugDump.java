/** Debug printing helpers */
public final class DebugDump {
	/**
	 * Prints the name with an opening brace, then one element per line with a trailing comma on
	 * all but the last, then a closing brace and the length; for example {4,7} prints "4,", "7", "
	 * }" and "length=2". A null array prints "name is null!" and returns early.
	 */
	public static void printIntArray(int[] array, String name) {
		if (array == null) { System.out.println(new StringBuffer().append(name).append(" is ").append("null").append("!").toString()); return; }
		System.out.println(new StringBuffer().append(name).append("={").toString());
		for (int i=0; i<array.length; i++) {
			if (i < array.length - 1) System.out.println(new StringBuffer().append(array[i]).append(",").toString());
			else System.out.println(new StringBuffer().append(array[i]).toString());
		}
		System.out.println(" }");
		System.out.println("length=".concat(String.valueOf(array.length)));
	}

	/**
	 * Same layout as printIntArray, for short elements.
	 */
	public static void printShortArray(short[] array, String name) {
		if (array == null) { System.out.println(new StringBuffer().append(name).append(" is ").append("null").append("!").toString()); return; }
		System.out.println(new StringBuffer().append(name).append("={").toString());
		for (int i=0; i<array.length; i++) {
			if (i < array.length - 1) System.out.println(new StringBuffer().append(array[i]).append(",").toString());
			else System.out.println(new StringBuffer().append(array[i]).toString());
		}
		System.out.println(" }");
		System.out.println("length=".concat(String.valueOf(array.length)));
	}

	/**
	 * A null text prints the line "nullNull", since StringBuffer appends a null string as "null".
	 */
	public static void printLine(String text) {
		if (text == null) { System.out.println(new StringBuffer().append(text).append("Null").toString()); return; }
		System.out.println(text);
	}
}
