/*
 * Null-tolerant converters for values read from parsed JSON: each returns null for null input and
 * otherwise parses the value's toString. For example, the string "12" and a Long 12 both give 12.
 */
package talvabex.QNK.entity;

public class BaseEntity {

    protected static Integer parseInt(Object jsonValue) {
	return jsonValue == null ? null : Integer.parseInt(jsonValue.toString());
    }

    protected static Boolean parseBoolean(Object jsonValue) {
	return jsonValue == null ? null : Boolean.parseBoolean(jsonValue
		.toString());
    }

    protected static Double parseDouble(Object jsonValue) {
	return jsonValue == null ? null : Double.parseDouble(jsonValue
		.toString());
    }

    protected static String parseString(Object jsonValue) {
	return jsonValue == null ? null : jsonValue.toString();
    }

}
