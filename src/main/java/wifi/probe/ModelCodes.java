/*
 * Maps single-byte model codes to model name strings through one switch in modelNameOf, with each
 * code and name kept as a paired constant.
 */
package wifi.probe;

public class ModelCodes {

	public static final int TYPE_NONE = 0;
	public static final int TYPE_MC8_4 = 1;
	public static final int TYPE_TWO = 2;
	public static final int TYPE_EV9_4 = 3;
	public static final int TYPE_EL8_4 = 5;
	public static final int TYPE_P7_3 = 6;
	public static final int TYPE_L10_5 = 7;
	public static final int TYPE_CV5_2 = 10;
	public static final int TYPE_MC5_2 = 9;
	public static final int TYPE_L14_6 = 11;
	public static final int TYPE_P4_2 = 13;
	public static final int TYPE_L20_10 = 14;
	public static final int TYPE_C5_2 = 15;

	/**
	 * Shares the value 1 with TYPE_MC8_4, so it resolves to the same name and cannot have its own
	 * case in the switch.
	 */
	public static final int TYPE_MC8_4_ALT = 1;
	
	public static final String MODEL_MC8_4 = "MC8-4";
	public static final String MODEL_EV9_4 = "EV9-4";
	public static final String MODEL_EL8_4 = "EL8-4";
	public static final String MODEL_P7_3 = "P7-3";
	public static final String MODEL_L10_5 = "L10-5";
	public static final String MODEL_L14_6 = "L14-6";
	public static final String MODEL_CV5_2 = "CV5-2";
	public static final String MODEL_MC5_2 = "MC5-2";
	public static final String MODEL_P4_2 = "P4-2";
	public static final String MODEL_L20_10 = "L20-10";
	public static final String MODEL_C5_2 = "C5-2";
	
	
	public static String modelNameOf(byte code) {
		String res = "";
		// Cases match by value, so the listed order does not matter; each constant must fit in a
		// byte for this switch on a byte to compile. Codes with no case, such as TYPE_NONE,
		// TYPE_TWO, 4, 8, 12 or any negative byte, fall to default and return the empty string.
		switch(code) {
			case TYPE_MC8_4:
				res = MODEL_MC8_4;
				break;
			case TYPE_EV9_4:
				res = MODEL_EV9_4;
				break;
			case TYPE_EL8_4:
				res = MODEL_EL8_4;
				break;
			case TYPE_P7_3:
				res = MODEL_P7_3;
				break;
			case TYPE_L10_5:
				res = MODEL_L10_5;
				break;
			case TYPE_L14_6:
				res = MODEL_L14_6;
				break;
			case TYPE_MC5_2:
				res = MODEL_MC5_2;
				break;
			case TYPE_CV5_2:
				res = MODEL_CV5_2;
				break;
			case TYPE_P4_2:
				res = MODEL_P4_2;
				break;
			case TYPE_L20_10:
				res = MODEL_L20_10;
				break;
			case TYPE_C5_2:
				res = MODEL_C5_2;
				break;
			default:
				break;
		}
		
		return res;
	}
}
