/*
 * Holds the program's resource identifiers as int constants, with one nested holder class per
 * resource kind: attributes, colors, dimensions, drawables, view ids, layouts, mipmaps, strings,
 * styles, styleable sets and XML. Nothing here changes at run time and there are no methods; code
 * reads a constant directly, as in AppResources.StringIds.string_2131558400. Every constant name
 * ends in its own value, and two fields cannot share a name, so values stay distinct within each
 * group. Each group's values also lie in a range of their own, from the attribute ids starting at
 * 2130903082 up to the XML ids ending at 2131755009, so no value is shared between two groups.
 * StyleableIds is the only group whose members depend on each other: its arrays list ids from
 * AttrIds, and its index constants give each attribute's position within those arrays.
 */
package com.mimero.pvus_android;

/**
 * The outer class declares no fields of its own, so every reference names a group first, as in
 * AppResources.ColorIds.color_2131034145. The outer class and every nested group are final, so no
 * subclass can add constants to a group or hide them.
 */
public final class AppResources	{
	/*
	 * Resource identifiers, grouped by resource type.
	 */

	/** Attribute resources. */
	public static final class AttrIds	{
		/**
		 * Each attribute id here also appears in exactly one array in StyleableIds. Fifteen of
		 * them make up set_2130903082, and attr_2130903255 and attr_2130903504 each form a
		 * one-element set of their own. The values here are declared in ascending order, the same
		 * order they take inside set_2130903082. Adding or renumbering an attribute therefore
		 * means changing the matching array and its index constants as well. Otherwise a read by
		 * index lands on the wrong slot.
		 */
		public static final int			attr_2130903082		= 2130903082;
		public static final int			attr_2130903206		= 2130903206;
		public static final int			attr_2130903255		= 2130903255;
		public static final int			attr_2130903314		= 2130903314;
		public static final int			attr_2130903316		= 2130903316;
		public static final int			attr_2130903317		= 2130903317;
		public static final int			attr_2130903318		= 2130903318;
		public static final int			attr_2130903319		= 2130903319;
		public static final int			attr_2130903320		= 2130903320;
		public static final int			attr_2130903341		= 2130903341;
		public static final int			attr_2130903347		= 2130903347;
		public static final int			attr_2130903387		= 2130903387;
		public static final int			attr_2130903420		= 2130903420;
		public static final int			attr_2130903459		= 2130903459;
		public static final int			attr_2130903463		= 2130903463;
		public static final int			attr_2130903464		= 2130903464;
		public static final int			attr_2130903504		= 2130903504;
	}

	/** Color resources. */
	public static final class ColorIds	{
		/**
		 * These are static final ints with literal initialisers, which makes them compile-time
		 * constants. Java copies their values into each class that reads them, so a changed value
		 * reaches a reader only after that reader is rebuilt. The same rule holds for every int
		 * constant in this file. The colors are declared in ascending order but are not
		 * contiguous: after color_2131034147 the next value is color_2131034154. Stepping from one
		 * color id to another by adding one would therefore produce values that are not declared
		 * here.
		 */
		public static final int			color_2131034145		= 2131034145;
		public static final int			color_2131034146		= 2131034146;
		public static final int			color_2131034147		= 2131034147;
		public static final int			color_2131034154		= 2131034154;
		public static final int			color_2131034155		= 2131034155;
		public static final int			color_2131034158		= 2131034158;
		public static final int			color_2131034159		= 2131034159;
		public static final int			color_2131034160		= 2131034160;
		public static final int			color_2131034161		= 2131034161;
		public static final int			color_2131034162		= 2131034162;
		public static final int			color_2131034163		= 2131034163;
		public static final int			color_2131034164		= 2131034164;
		public static final int			color_2131034165		= 2131034165;
		public static final int			color_2131034166		= 2131034166;
		public static final int			color_2131034167		= 2131034167;
		public static final int			color_2131034168		= 2131034168;
		public static final int			color_2131034169		= 2131034169;
		public static final int			color_2131034170		= 2131034170;
		public static final int			color_2131034171		= 2131034171;
		public static final int			color_2131034172		= 2131034172;
		public static final int			color_2131034173		= 2131034173;
		/**
		 * After 2131034173 the values jump to 2131034218 and then 2131034221, leaving wide gaps
		 * below both.
		 */
		public static final int			color_2131034218		= 2131034218;
		public static final int			color_2131034221		= 2131034221;
	}

	/** Dimension resources. */
	public static final class DimenIds	{
		/**
		 * Dimension fields are declared in an order that is not numeric. The first row runs
		 * 2131099764, 2131099816, 2131099868 and onward, and the next row is each of those plus
		 * one. Neighbours in the source are therefore not neighbours by value, and nothing may
		 * assume that declaration order matches numeric order. All values lie between 2131099729
		 * and 2131100175.
		 */
		public static final int			dimen_2131099764		= 2131099764;
		public static final int			dimen_2131099816		= 2131099816;
		public static final int			dimen_2131099868		= 2131099868;
		public static final int			dimen_2131099920		= 2131099920;
		public static final int			dimen_2131099972		= 2131099972;
		public static final int			dimen_2131100024		= 2131100024;
		public static final int			dimen_2131100076		= 2131100076;
		public static final int			dimen_2131100150		= 2131100150;
		public static final int			dimen_2131099765		= 2131099765;
		public static final int			dimen_2131099817		= 2131099817;
		public static final int			dimen_2131099869		= 2131099869;
		public static final int			dimen_2131099921		= 2131099921;
		public static final int			dimen_2131099973		= 2131099973;
		public static final int			dimen_2131100025		= 2131100025;
		public static final int			dimen_2131100077		= 2131100077;
		public static final int			dimen_2131100151		= 2131100151;
		public static final int			dimen_2131099766		= 2131099766;
		public static final int			dimen_2131099818		= 2131099818;
		public static final int			dimen_2131099870		= 2131099870;
		public static final int			dimen_2131099922		= 2131099922;
		public static final int			dimen_2131099974		= 2131099974;
		public static final int			dimen_2131100026		= 2131100026;
		public static final int			dimen_2131100078		= 2131100078;
		public static final int			dimen_2131100152		= 2131100152;
		public static final int			dimen_2131099767		= 2131099767;
		public static final int			dimen_2131099819		= 2131099819;
		public static final int			dimen_2131099871		= 2131099871;
		public static final int			dimen_2131099923		= 2131099923;
		public static final int			dimen_2131099975		= 2131099975;
		public static final int			dimen_2131100027		= 2131100027;
		public static final int			dimen_2131100079		= 2131100079;
		public static final int			dimen_2131100153		= 2131100153;
		public static final int			dimen_2131099768		= 2131099768;
		public static final int			dimen_2131099820		= 2131099820;
		public static final int			dimen_2131099872		= 2131099872;
		public static final int			dimen_2131099924		= 2131099924;
		public static final int			dimen_2131099976		= 2131099976;
		public static final int			dimen_2131100028		= 2131100028;
		public static final int			dimen_2131100080		= 2131100080;
		public static final int			dimen_2131100154		= 2131100154;
		public static final int			dimen_2131099769		= 2131099769;
		public static final int			dimen_2131099821		= 2131099821;
		public static final int			dimen_2131099873		= 2131099873;
		public static final int			dimen_2131099925		= 2131099925;
		public static final int			dimen_2131099977		= 2131099977;
		public static final int			dimen_2131100029		= 2131100029;
		public static final int			dimen_2131100081		= 2131100081;
		public static final int			dimen_2131100155		= 2131100155;
		public static final int			dimen_2131099770		= 2131099770;
		public static final int			dimen_2131099822		= 2131099822;
		public static final int			dimen_2131099874		= 2131099874;
		public static final int			dimen_2131099926		= 2131099926;
		public static final int			dimen_2131099978		= 2131099978;
		public static final int			dimen_2131100030		= 2131100030;
		public static final int			dimen_2131100082		= 2131100082;
		public static final int			dimen_2131100156		= 2131100156;
		public static final int			dimen_2131099771		= 2131099771;
		public static final int			dimen_2131099823		= 2131099823;
		public static final int			dimen_2131099875		= 2131099875;
		public static final int			dimen_2131099927		= 2131099927;
		public static final int			dimen_2131099979		= 2131099979;
		public static final int			dimen_2131100031		= 2131100031;
		public static final int			dimen_2131100083		= 2131100083;
		public static final int			dimen_2131100157		= 2131100157;
		public static final int			dimen_2131099772		= 2131099772;
		public static final int			dimen_2131099824		= 2131099824;
		public static final int			dimen_2131099876		= 2131099876;
		public static final int			dimen_2131099928		= 2131099928;
		public static final int			dimen_2131099980		= 2131099980;
		public static final int			dimen_2131100032		= 2131100032;
		public static final int			dimen_2131100084		= 2131100084;
		public static final int			dimen_2131100158		= 2131100158;
		public static final int			dimen_2131099773		= 2131099773;
		public static final int			dimen_2131099825		= 2131099825;
		public static final int			dimen_2131099877		= 2131099877;
		public static final int			dimen_2131099929		= 2131099929;
		public static final int			dimen_2131099981		= 2131099981;
		public static final int			dimen_2131100033		= 2131100033;
		public static final int			dimen_2131100085		= 2131100085;
		public static final int			dimen_2131100159		= 2131100159;
		public static final int			dimen_2131099774		= 2131099774;
		public static final int			dimen_2131099826		= 2131099826;
		public static final int			dimen_2131099878		= 2131099878;
		public static final int			dimen_2131099930		= 2131099930;
		public static final int			dimen_2131099982		= 2131099982;
		public static final int			dimen_2131100034		= 2131100034;
		public static final int			dimen_2131100086		= 2131100086;
		public static final int			dimen_2131100160		= 2131100160;
		public static final int			dimen_2131099775		= 2131099775;
		public static final int			dimen_2131099827		= 2131099827;
		public static final int			dimen_2131099879		= 2131099879;
		public static final int			dimen_2131099931		= 2131099931;
		public static final int			dimen_2131099983		= 2131099983;
		public static final int			dimen_2131100035		= 2131100035;
		public static final int			dimen_2131100087		= 2131100087;
		public static final int			dimen_2131100161		= 2131100161;
		public static final int			dimen_2131099776		= 2131099776;
		public static final int			dimen_2131099828		= 2131099828;
		public static final int			dimen_2131099880		= 2131099880;
		public static final int			dimen_2131099932		= 2131099932;
		public static final int			dimen_2131099984		= 2131099984;
		public static final int			dimen_2131100036		= 2131100036;
		public static final int			dimen_2131100088		= 2131100088;
		public static final int			dimen_2131100162		= 2131100162;
		public static final int			dimen_2131099777		= 2131099777;
		public static final int			dimen_2131099829		= 2131099829;
		public static final int			dimen_2131099881		= 2131099881;
		public static final int			dimen_2131099933		= 2131099933;
		public static final int			dimen_2131099985		= 2131099985;
		public static final int			dimen_2131100037		= 2131100037;
		public static final int			dimen_2131100089		= 2131100089;
		public static final int			dimen_2131100163		= 2131100163;
		public static final int			dimen_2131099778		= 2131099778;
		public static final int			dimen_2131099830		= 2131099830;
		public static final int			dimen_2131099882		= 2131099882;
		public static final int			dimen_2131099934		= 2131099934;
		public static final int			dimen_2131099986		= 2131099986;
		public static final int			dimen_2131100038		= 2131100038;
		public static final int			dimen_2131100090		= 2131100090;
		public static final int			dimen_2131100164		= 2131100164;
		public static final int			dimen_2131099779		= 2131099779;
		public static final int			dimen_2131099831		= 2131099831;
		public static final int			dimen_2131099883		= 2131099883;
		public static final int			dimen_2131099935		= 2131099935;
		public static final int			dimen_2131099987		= 2131099987;
		public static final int			dimen_2131100039		= 2131100039;
		public static final int			dimen_2131100091		= 2131100091;
		public static final int			dimen_2131100165		= 2131100165;
		public static final int			dimen_2131099780		= 2131099780;
		public static final int			dimen_2131099832		= 2131099832;
		public static final int			dimen_2131099884		= 2131099884;
		public static final int			dimen_2131099936		= 2131099936;
		public static final int			dimen_2131099988		= 2131099988;
		public static final int			dimen_2131100040		= 2131100040;
		public static final int			dimen_2131100092		= 2131100092;
		public static final int			dimen_2131100166		= 2131100166;
		public static final int			dimen_2131099781		= 2131099781;
		public static final int			dimen_2131099833		= 2131099833;
		public static final int			dimen_2131099885		= 2131099885;
		public static final int			dimen_2131099937		= 2131099937;
		public static final int			dimen_2131099989		= 2131099989;
		public static final int			dimen_2131100041		= 2131100041;
		public static final int			dimen_2131100093		= 2131100093;
		public static final int			dimen_2131100167		= 2131100167;
		public static final int			dimen_2131099782		= 2131099782;
		public static final int			dimen_2131099834		= 2131099834;
		public static final int			dimen_2131099886		= 2131099886;
		public static final int			dimen_2131099938		= 2131099938;
		public static final int			dimen_2131099990		= 2131099990;
		public static final int			dimen_2131100042		= 2131100042;
		public static final int			dimen_2131100094		= 2131100094;
		public static final int			dimen_2131100168		= 2131100168;
		public static final int			dimen_2131099783		= 2131099783;
		public static final int			dimen_2131099835		= 2131099835;
		public static final int			dimen_2131099887		= 2131099887;
		public static final int			dimen_2131099939		= 2131099939;
		public static final int			dimen_2131099991		= 2131099991;
		public static final int			dimen_2131100043		= 2131100043;
		public static final int			dimen_2131100095		= 2131100095;
		public static final int			dimen_2131100169		= 2131100169;
		public static final int			dimen_2131099784		= 2131099784;
		public static final int			dimen_2131099836		= 2131099836;
		public static final int			dimen_2131099888		= 2131099888;
		public static final int			dimen_2131099940		= 2131099940;
		public static final int			dimen_2131099992		= 2131099992;
		public static final int			dimen_2131100044		= 2131100044;
		public static final int			dimen_2131100096		= 2131100096;
		public static final int			dimen_2131100170		= 2131100170;
		public static final int			dimen_2131099785		= 2131099785;
		public static final int			dimen_2131099837		= 2131099837;
		public static final int			dimen_2131099889		= 2131099889;
		public static final int			dimen_2131099941		= 2131099941;
		public static final int			dimen_2131099993		= 2131099993;
		public static final int			dimen_2131100045		= 2131100045;
		public static final int			dimen_2131100097		= 2131100097;
		public static final int			dimen_2131100171		= 2131100171;
		public static final int			dimen_2131099786		= 2131099786;
		public static final int			dimen_2131099838		= 2131099838;
		public static final int			dimen_2131099890		= 2131099890;
		public static final int			dimen_2131099942		= 2131099942;
		public static final int			dimen_2131099994		= 2131099994;
		public static final int			dimen_2131100046		= 2131100046;
		public static final int			dimen_2131100098		= 2131100098;
		public static final int			dimen_2131100172		= 2131100172;
		public static final int			dimen_2131099787		= 2131099787;
		public static final int			dimen_2131099839		= 2131099839;
		public static final int			dimen_2131099891		= 2131099891;
		public static final int			dimen_2131099943		= 2131099943;
		public static final int			dimen_2131099995		= 2131099995;
		public static final int			dimen_2131100047		= 2131100047;
		public static final int			dimen_2131100099		= 2131100099;
		public static final int			dimen_2131100173		= 2131100173;
		public static final int			dimen_2131099788		= 2131099788;
		public static final int			dimen_2131099840		= 2131099840;
		public static final int			dimen_2131099892		= 2131099892;
		public static final int			dimen_2131099944		= 2131099944;
		public static final int			dimen_2131099996		= 2131099996;
		public static final int			dimen_2131100048		= 2131100048;
		public static final int			dimen_2131100100		= 2131100100;
		public static final int			dimen_2131100174		= 2131100174;
		public static final int			dimen_2131099789		= 2131099789;
		public static final int			dimen_2131099841		= 2131099841;
		public static final int			dimen_2131099893		= 2131099893;
		public static final int			dimen_2131099945		= 2131099945;
		public static final int			dimen_2131099997		= 2131099997;
		public static final int			dimen_2131100049		= 2131100049;
		public static final int			dimen_2131100101		= 2131100101;
		public static final int			dimen_2131100175		= 2131100175;
		/**
		 * 2131099729 is the lowest dimension value, yet it is declared here, in the middle of the
		 * group. From this row on, each row begins with a value from a lower run before continuing
		 * with the higher ones.
		 */
		public static final int			dimen_2131099729		= 2131099729;
		public static final int			dimen_2131099790		= 2131099790;
		public static final int			dimen_2131099842		= 2131099842;
		public static final int			dimen_2131099894		= 2131099894;
		public static final int			dimen_2131099946		= 2131099946;
		public static final int			dimen_2131099998		= 2131099998;
		public static final int			dimen_2131100050		= 2131100050;
		public static final int			dimen_2131100102		= 2131100102;
		public static final int			dimen_2131099739		= 2131099739;
		public static final int			dimen_2131099791		= 2131099791;
		public static final int			dimen_2131099843		= 2131099843;
		public static final int			dimen_2131099895		= 2131099895;
		public static final int			dimen_2131099947		= 2131099947;
		public static final int			dimen_2131099999		= 2131099999;
		public static final int			dimen_2131100051		= 2131100051;
		public static final int			dimen_2131100103		= 2131100103;
		public static final int			dimen_2131099740		= 2131099740;
		public static final int			dimen_2131099792		= 2131099792;
		public static final int			dimen_2131099844		= 2131099844;
		public static final int			dimen_2131099896		= 2131099896;
		public static final int			dimen_2131099948		= 2131099948;
		public static final int			dimen_2131100000		= 2131100000;
		public static final int			dimen_2131100052		= 2131100052;
		public static final int			dimen_2131100104		= 2131100104;
		public static final int			dimen_2131099741		= 2131099741;
		public static final int			dimen_2131099793		= 2131099793;
		public static final int			dimen_2131099845		= 2131099845;
		public static final int			dimen_2131099897		= 2131099897;
		public static final int			dimen_2131099949		= 2131099949;
		public static final int			dimen_2131100001		= 2131100001;
		public static final int			dimen_2131100053		= 2131100053;
		public static final int			dimen_2131100105		= 2131100105;
		public static final int			dimen_2131099742		= 2131099742;
		public static final int			dimen_2131099794		= 2131099794;
		public static final int			dimen_2131099846		= 2131099846;
		public static final int			dimen_2131099898		= 2131099898;
		public static final int			dimen_2131099950		= 2131099950;
		public static final int			dimen_2131100002		= 2131100002;
		public static final int			dimen_2131100054		= 2131100054;
		public static final int			dimen_2131100106		= 2131100106;
		public static final int			dimen_2131099743		= 2131099743;
		public static final int			dimen_2131099795		= 2131099795;
		public static final int			dimen_2131099847		= 2131099847;
		public static final int			dimen_2131099899		= 2131099899;
		public static final int			dimen_2131099951		= 2131099951;
		public static final int			dimen_2131100003		= 2131100003;
		public static final int			dimen_2131100055		= 2131100055;
		public static final int			dimen_2131100107		= 2131100107;
		public static final int			dimen_2131099744		= 2131099744;
		public static final int			dimen_2131099796		= 2131099796;
		public static final int			dimen_2131099848		= 2131099848;
		public static final int			dimen_2131099900		= 2131099900;
		public static final int			dimen_2131099952		= 2131099952;
		public static final int			dimen_2131100004		= 2131100004;
		public static final int			dimen_2131100056		= 2131100056;
		public static final int			dimen_2131100108		= 2131100108;
		public static final int			dimen_2131099745		= 2131099745;
		public static final int			dimen_2131099797		= 2131099797;
		public static final int			dimen_2131099849		= 2131099849;
		public static final int			dimen_2131099901		= 2131099901;
		public static final int			dimen_2131099953		= 2131099953;
		public static final int			dimen_2131100005		= 2131100005;
		public static final int			dimen_2131100057		= 2131100057;
		public static final int			dimen_2131100109		= 2131100109;
		public static final int			dimen_2131099746		= 2131099746;
		public static final int			dimen_2131099798		= 2131099798;
		public static final int			dimen_2131099850		= 2131099850;
		public static final int			dimen_2131099902		= 2131099902;
		public static final int			dimen_2131099954		= 2131099954;
		public static final int			dimen_2131100006		= 2131100006;
		public static final int			dimen_2131100058		= 2131100058;
		public static final int			dimen_2131100110		= 2131100110;
		public static final int			dimen_2131099747		= 2131099747;
		public static final int			dimen_2131099799		= 2131099799;
		public static final int			dimen_2131099851		= 2131099851;
		public static final int			dimen_2131099903		= 2131099903;
		public static final int			dimen_2131099955		= 2131099955;
		public static final int			dimen_2131100007		= 2131100007;
		public static final int			dimen_2131100059		= 2131100059;
		public static final int			dimen_2131100111		= 2131100111;
		public static final int			dimen_2131099748		= 2131099748;
		public static final int			dimen_2131099800		= 2131099800;
		public static final int			dimen_2131099852		= 2131099852;
		public static final int			dimen_2131099904		= 2131099904;
		public static final int			dimen_2131099956		= 2131099956;
		public static final int			dimen_2131100008		= 2131100008;
		public static final int			dimen_2131100060		= 2131100060;
		public static final int			dimen_2131100112		= 2131100112;
		public static final int			dimen_2131099749		= 2131099749;
		public static final int			dimen_2131099801		= 2131099801;
		public static final int			dimen_2131099853		= 2131099853;
		public static final int			dimen_2131099905		= 2131099905;
		public static final int			dimen_2131099957		= 2131099957;
		public static final int			dimen_2131100009		= 2131100009;
		public static final int			dimen_2131100061		= 2131100061;
		public static final int			dimen_2131100113		= 2131100113;
		public static final int			dimen_2131099750		= 2131099750;
		public static final int			dimen_2131099802		= 2131099802;
		public static final int			dimen_2131099854		= 2131099854;
		public static final int			dimen_2131099906		= 2131099906;
		public static final int			dimen_2131099958		= 2131099958;
		public static final int			dimen_2131100010		= 2131100010;
		public static final int			dimen_2131100062		= 2131100062;
		public static final int			dimen_2131100114		= 2131100114;
		public static final int			dimen_2131099751		= 2131099751;
		public static final int			dimen_2131099803		= 2131099803;
		public static final int			dimen_2131099855		= 2131099855;
		public static final int			dimen_2131099907		= 2131099907;
		public static final int			dimen_2131099959		= 2131099959;
		public static final int			dimen_2131100011		= 2131100011;
		public static final int			dimen_2131100063		= 2131100063;
		public static final int			dimen_2131100115		= 2131100115;
		public static final int			dimen_2131099752		= 2131099752;
		public static final int			dimen_2131099804		= 2131099804;
		public static final int			dimen_2131099856		= 2131099856;
		public static final int			dimen_2131099908		= 2131099908;
		public static final int			dimen_2131099960		= 2131099960;
		public static final int			dimen_2131100012		= 2131100012;
		public static final int			dimen_2131100064		= 2131100064;
		public static final int			dimen_2131100116		= 2131100116;
		public static final int			dimen_2131099753		= 2131099753;
		public static final int			dimen_2131099805		= 2131099805;
		public static final int			dimen_2131099857		= 2131099857;
		public static final int			dimen_2131099909		= 2131099909;
		public static final int			dimen_2131099961		= 2131099961;
		public static final int			dimen_2131100013		= 2131100013;
		public static final int			dimen_2131100065		= 2131100065;
		public static final int			dimen_2131100117		= 2131100117;
		public static final int			dimen_2131099754		= 2131099754;
		public static final int			dimen_2131099806		= 2131099806;
		public static final int			dimen_2131099858		= 2131099858;
		public static final int			dimen_2131099910		= 2131099910;
		public static final int			dimen_2131099962		= 2131099962;
		public static final int			dimen_2131100014		= 2131100014;
		public static final int			dimen_2131100066		= 2131100066;
		public static final int			dimen_2131100118		= 2131100118;
		public static final int			dimen_2131099755		= 2131099755;
		public static final int			dimen_2131099807		= 2131099807;
		public static final int			dimen_2131099859		= 2131099859;
		public static final int			dimen_2131099911		= 2131099911;
		public static final int			dimen_2131099963		= 2131099963;
		public static final int			dimen_2131100015		= 2131100015;
		public static final int			dimen_2131100067		= 2131100067;
		public static final int			dimen_2131100119		= 2131100119;
		public static final int			dimen_2131099756		= 2131099756;
		public static final int			dimen_2131099808		= 2131099808;
		public static final int			dimen_2131099860		= 2131099860;
		public static final int			dimen_2131099912		= 2131099912;
		public static final int			dimen_2131099964		= 2131099964;
		public static final int			dimen_2131100016		= 2131100016;
		public static final int			dimen_2131100068		= 2131100068;
		public static final int			dimen_2131100120		= 2131100120;
		public static final int			dimen_2131099757		= 2131099757;
		public static final int			dimen_2131099809		= 2131099809;
		public static final int			dimen_2131099861		= 2131099861;
		public static final int			dimen_2131099913		= 2131099913;
		public static final int			dimen_2131099965		= 2131099965;
		public static final int			dimen_2131100017		= 2131100017;
		public static final int			dimen_2131100069		= 2131100069;
		public static final int			dimen_2131100121		= 2131100121;
		public static final int			dimen_2131099758		= 2131099758;
		public static final int			dimen_2131099810		= 2131099810;
		public static final int			dimen_2131099862		= 2131099862;
		public static final int			dimen_2131099914		= 2131099914;
		public static final int			dimen_2131099966		= 2131099966;
		public static final int			dimen_2131100018		= 2131100018;
		public static final int			dimen_2131100070		= 2131100070;
		public static final int			dimen_2131100122		= 2131100122;
		public static final int			dimen_2131099759		= 2131099759;
		public static final int			dimen_2131099811		= 2131099811;
		public static final int			dimen_2131099863		= 2131099863;
		public static final int			dimen_2131099915		= 2131099915;
		public static final int			dimen_2131099967		= 2131099967;
		public static final int			dimen_2131100019		= 2131100019;
		public static final int			dimen_2131100071		= 2131100071;
		public static final int			dimen_2131100123		= 2131100123;
		public static final int			dimen_2131099760		= 2131099760;
		public static final int			dimen_2131099812		= 2131099812;
		public static final int			dimen_2131099864		= 2131099864;
		public static final int			dimen_2131099916		= 2131099916;
		public static final int			dimen_2131099968		= 2131099968;
		public static final int			dimen_2131100020		= 2131100020;
		public static final int			dimen_2131100072		= 2131100072;
		public static final int			dimen_2131100124		= 2131100124;
		public static final int			dimen_2131099761		= 2131099761;
		public static final int			dimen_2131099813		= 2131099813;
		public static final int			dimen_2131099865		= 2131099865;
		public static final int			dimen_2131099917		= 2131099917;
		public static final int			dimen_2131099969		= 2131099969;
		public static final int			dimen_2131100021		= 2131100021;
		public static final int			dimen_2131100073		= 2131100073;
		public static final int			dimen_2131100147		= 2131100147;
		public static final int			dimen_2131099762		= 2131099762;
		public static final int			dimen_2131099814		= 2131099814;
		public static final int			dimen_2131099866		= 2131099866;
		public static final int			dimen_2131099918		= 2131099918;
		public static final int			dimen_2131099970		= 2131099970;
		public static final int			dimen_2131100022		= 2131100022;
		public static final int			dimen_2131100074		= 2131100074;
		public static final int			dimen_2131100148		= 2131100148;
		public static final int			dimen_2131099763		= 2131099763;
		public static final int			dimen_2131099815		= 2131099815;
		public static final int			dimen_2131099867		= 2131099867;
		public static final int			dimen_2131099919		= 2131099919;
		public static final int			dimen_2131099971		= 2131099971;
		public static final int			dimen_2131100023		= 2131100023;
		public static final int			dimen_2131100075		= 2131100075;
		public static final int			dimen_2131100149		= 2131100149;
	}

	/** Drawable resources. */
	public static final class DrawableIds	{
		/**
		 * Drawable fields alternate between two runs: 2131165294, then 2131165350, then
		 * 2131165299, then 2131165351, and so on. The values range from 2131165264 to 2131165396
		 * with gaps. For example, 2131165286 to 2131165289 and 2131165295 to 2131165298 are not
		 * declared, so an id computed by offset from a neighbour may not exist in this group.
		 */
		public static final int			drawable_2131165294		= 2131165294;
		public static final int			drawable_2131165350		= 2131165350;
		public static final int			drawable_2131165299		= 2131165299;
		public static final int			drawable_2131165351		= 2131165351;
		public static final int			drawable_2131165300		= 2131165300;
		public static final int			drawable_2131165352		= 2131165352;
		public static final int			drawable_2131165301		= 2131165301;
		public static final int			drawable_2131165353		= 2131165353;
		public static final int			drawable_2131165302		= 2131165302;
		public static final int			drawable_2131165354		= 2131165354;
		public static final int			drawable_2131165303		= 2131165303;
		public static final int			drawable_2131165355		= 2131165355;
		public static final int			drawable_2131165304		= 2131165304;
		public static final int			drawable_2131165356		= 2131165356;
		public static final int			drawable_2131165305		= 2131165305;
		public static final int			drawable_2131165357		= 2131165357;
		public static final int			drawable_2131165306		= 2131165306;
		public static final int			drawable_2131165358		= 2131165358;
		public static final int			drawable_2131165307		= 2131165307;
		public static final int			drawable_2131165359		= 2131165359;
		public static final int			drawable_2131165308		= 2131165308;
		public static final int			drawable_2131165360		= 2131165360;
		public static final int			drawable_2131165309		= 2131165309;
		public static final int			drawable_2131165373		= 2131165373;
		public static final int			drawable_2131165310		= 2131165310;
		public static final int			drawable_2131165374		= 2131165374;
		public static final int			drawable_2131165311		= 2131165311;
		public static final int			drawable_2131165375		= 2131165375;
		public static final int			drawable_2131165312		= 2131165312;
		public static final int			drawable_2131165376		= 2131165376;
		public static final int			drawable_2131165313		= 2131165313;
		public static final int			drawable_2131165377		= 2131165377;
		public static final int			drawable_2131165314		= 2131165314;
		public static final int			drawable_2131165378		= 2131165378;
		public static final int			drawable_2131165315		= 2131165315;
		public static final int			drawable_2131165379		= 2131165379;
		public static final int			drawable_2131165316		= 2131165316;
		public static final int			drawable_2131165380		= 2131165380;
		public static final int			drawable_2131165317		= 2131165317;
		public static final int			drawable_2131165381		= 2131165381;
		public static final int			drawable_2131165318		= 2131165318;
		public static final int			drawable_2131165382		= 2131165382;
		public static final int			drawable_2131165319		= 2131165319;
		public static final int			drawable_2131165383		= 2131165383;
		public static final int			drawable_2131165320		= 2131165320;
		public static final int			drawable_2131165384		= 2131165384;
		public static final int			drawable_2131165321		= 2131165321;
		public static final int			drawable_2131165385		= 2131165385;
		public static final int			drawable_2131165322		= 2131165322;
		public static final int			drawable_2131165386		= 2131165386;
		public static final int			drawable_2131165323		= 2131165323;
		public static final int			drawable_2131165387		= 2131165387;
		/**
		 * 2131165264, the group's lowest value, is first declared here, about halfway down. It
		 * starts a low run up to 2131165285 that is interleaved with the values from 2131165324
		 * upward.
		 */
		public static final int			drawable_2131165264		= 2131165264;
		public static final int			drawable_2131165324		= 2131165324;
		public static final int			drawable_2131165388		= 2131165388;
		public static final int			drawable_2131165265		= 2131165265;
		public static final int			drawable_2131165325		= 2131165325;
		public static final int			drawable_2131165389		= 2131165389;
		public static final int			drawable_2131165266		= 2131165266;
		public static final int			drawable_2131165326		= 2131165326;
		public static final int			drawable_2131165392		= 2131165392;
		public static final int			drawable_2131165267		= 2131165267;
		public static final int			drawable_2131165327		= 2131165327;
		public static final int			drawable_2131165393		= 2131165393;
		public static final int			drawable_2131165268		= 2131165268;
		public static final int			drawable_2131165328		= 2131165328;
		public static final int			drawable_2131165394		= 2131165394;
		public static final int			drawable_2131165269		= 2131165269;
		public static final int			drawable_2131165329		= 2131165329;
		public static final int			drawable_2131165395		= 2131165395;
		public static final int			drawable_2131165270		= 2131165270;
		public static final int			drawable_2131165330		= 2131165330;
		public static final int			drawable_2131165396		= 2131165396;
		public static final int			drawable_2131165271		= 2131165271;
		public static final int			drawable_2131165331		= 2131165331;
		public static final int			drawable_2131165272		= 2131165272;
		public static final int			drawable_2131165332		= 2131165332;
		public static final int			drawable_2131165273		= 2131165273;
		public static final int			drawable_2131165333		= 2131165333;
		public static final int			drawable_2131165274		= 2131165274;
		public static final int			drawable_2131165334		= 2131165334;
		public static final int			drawable_2131165275		= 2131165275;
		public static final int			drawable_2131165335		= 2131165335;
		public static final int			drawable_2131165276		= 2131165276;
		public static final int			drawable_2131165336		= 2131165336;
		public static final int			drawable_2131165277		= 2131165277;
		public static final int			drawable_2131165337		= 2131165337;
		public static final int			drawable_2131165278		= 2131165278;
		public static final int			drawable_2131165338		= 2131165338;
		public static final int			drawable_2131165279		= 2131165279;
		public static final int			drawable_2131165339		= 2131165339;
		public static final int			drawable_2131165280		= 2131165280;
		public static final int			drawable_2131165340		= 2131165340;
		public static final int			drawable_2131165281		= 2131165281;
		public static final int			drawable_2131165341		= 2131165341;
		public static final int			drawable_2131165282		= 2131165282;
		public static final int			drawable_2131165342		= 2131165342;
		public static final int			drawable_2131165283		= 2131165283;
		public static final int			drawable_2131165343		= 2131165343;
		public static final int			drawable_2131165284		= 2131165284;
		public static final int			drawable_2131165344		= 2131165344;
		public static final int			drawable_2131165285		= 2131165285;
		public static final int			drawable_2131165345		= 2131165345;
		public static final int			drawable_2131165290		= 2131165290;
		public static final int			drawable_2131165346		= 2131165346;
		public static final int			drawable_2131165291		= 2131165291;
		public static final int			drawable_2131165347		= 2131165347;
		public static final int			drawable_2131165292		= 2131165292;
		public static final int			drawable_2131165348		= 2131165348;
		public static final int			drawable_2131165293		= 2131165293;
		public static final int			drawable_2131165349		= 2131165349;
	}

	/** Id resources. */
	public static final class IdIds	{
		/**
		 * View ids are declared in rows of thirteen, each row spread across the range 2131230784
		 * to 2131231646, and rows step up by one or a few per column. The values are plain
		 * integers, and nothing in this file ties them to any particular view or layout. Because
		 * the ids skip numbers, code must use these names rather than derive ids arithmetically.
		 */
		public static final int			id_2131230820		= 2131230820;
		public static final int			id_2131230881		= 2131230881;
		public static final int			id_2131230941		= 2131230941;
		public static final int			id_2131230993		= 2131230993;
		public static final int			id_2131231073		= 2131231073;
		public static final int			id_2131231130		= 2131231130;
		public static final int			id_2131231182		= 2131231182;
		public static final int			id_2131231234		= 2131231234;
		public static final int			id_2131231313		= 2131231313;
		public static final int			id_2131231383		= 2131231383;
		public static final int			id_2131231440		= 2131231440;
		public static final int			id_2131231495		= 2131231495;
		public static final int			id_2131231619		= 2131231619;
		public static final int			id_2131230821		= 2131230821;
		public static final int			id_2131230882		= 2131230882;
		public static final int			id_2131230942		= 2131230942;
		public static final int			id_2131230994		= 2131230994;
		public static final int			id_2131231074		= 2131231074;
		public static final int			id_2131231131		= 2131231131;
		public static final int			id_2131231183		= 2131231183;
		public static final int			id_2131231235		= 2131231235;
		public static final int			id_2131231314		= 2131231314;
		public static final int			id_2131231384		= 2131231384;
		public static final int			id_2131231441		= 2131231441;
		public static final int			id_2131231496		= 2131231496;
		public static final int			id_2131231620		= 2131231620;
		public static final int			id_2131230822		= 2131230822;
		public static final int			id_2131230883		= 2131230883;
		public static final int			id_2131230943		= 2131230943;
		public static final int			id_2131230995		= 2131230995;
		public static final int			id_2131231075		= 2131231075;
		public static final int			id_2131231132		= 2131231132;
		public static final int			id_2131231184		= 2131231184;
		public static final int			id_2131231236		= 2131231236;
		public static final int			id_2131231315		= 2131231315;
		public static final int			id_2131231385		= 2131231385;
		public static final int			id_2131231442		= 2131231442;
		public static final int			id_2131231497		= 2131231497;
		public static final int			id_2131231624		= 2131231624;
		public static final int			id_2131230823		= 2131230823;
		public static final int			id_2131230884		= 2131230884;
		public static final int			id_2131230944		= 2131230944;
		public static final int			id_2131230996		= 2131230996;
		public static final int			id_2131231076		= 2131231076;
		public static final int			id_2131231133		= 2131231133;
		public static final int			id_2131231185		= 2131231185;
		public static final int			id_2131231237		= 2131231237;
		public static final int			id_2131231316		= 2131231316;
		public static final int			id_2131231386		= 2131231386;
		public static final int			id_2131231443		= 2131231443;
		public static final int			id_2131231498		= 2131231498;
		public static final int			id_2131231625		= 2131231625;
		public static final int			id_2131230824		= 2131230824;
		public static final int			id_2131230885		= 2131230885;
		public static final int			id_2131230945		= 2131230945;
		public static final int			id_2131230997		= 2131230997;
		public static final int			id_2131231077		= 2131231077;
		public static final int			id_2131231134		= 2131231134;
		public static final int			id_2131231186		= 2131231186;
		public static final int			id_2131231238		= 2131231238;
		public static final int			id_2131231317		= 2131231317;
		public static final int			id_2131231387		= 2131231387;
		public static final int			id_2131231444		= 2131231444;
		public static final int			id_2131231499		= 2131231499;
		public static final int			id_2131231627		= 2131231627;
		public static final int			id_2131230825		= 2131230825;
		public static final int			id_2131230886		= 2131230886;
		public static final int			id_2131230946		= 2131230946;
		public static final int			id_2131230998		= 2131230998;
		public static final int			id_2131231078		= 2131231078;
		public static final int			id_2131231135		= 2131231135;
		public static final int			id_2131231187		= 2131231187;
		public static final int			id_2131231239		= 2131231239;
		public static final int			id_2131231318		= 2131231318;
		public static final int			id_2131231389		= 2131231389;
		public static final int			id_2131231445		= 2131231445;
		public static final int			id_2131231500		= 2131231500;
		public static final int			id_2131231633		= 2131231633;
		public static final int			id_2131230826		= 2131230826;
		public static final int			id_2131230887		= 2131230887;
		public static final int			id_2131230947		= 2131230947;
		public static final int			id_2131230999		= 2131230999;
		public static final int			id_2131231079		= 2131231079;
		public static final int			id_2131231136		= 2131231136;
		public static final int			id_2131231188		= 2131231188;
		public static final int			id_2131231240		= 2131231240;
		public static final int			id_2131231319		= 2131231319;
		public static final int			id_2131231392		= 2131231392;
		public static final int			id_2131231446		= 2131231446;
		public static final int			id_2131231501		= 2131231501;
		public static final int			id_2131231634		= 2131231634;
		public static final int			id_2131230827		= 2131230827;
		public static final int			id_2131230888		= 2131230888;
		public static final int			id_2131230948		= 2131230948;
		public static final int			id_2131231000		= 2131231000;
		public static final int			id_2131231080		= 2131231080;
		public static final int			id_2131231137		= 2131231137;
		public static final int			id_2131231189		= 2131231189;
		public static final int			id_2131231241		= 2131231241;
		public static final int			id_2131231320		= 2131231320;
		public static final int			id_2131231393		= 2131231393;
		public static final int			id_2131231447		= 2131231447;
		public static final int			id_2131231502		= 2131231502;
		public static final int			id_2131231635		= 2131231635;
		public static final int			id_2131230828		= 2131230828;
		public static final int			id_2131230889		= 2131230889;
		public static final int			id_2131230949		= 2131230949;
		public static final int			id_2131231006		= 2131231006;
		public static final int			id_2131231081		= 2131231081;
		public static final int			id_2131231138		= 2131231138;
		public static final int			id_2131231190		= 2131231190;
		public static final int			id_2131231242		= 2131231242;
		public static final int			id_2131231321		= 2131231321;
		public static final int			id_2131231396		= 2131231396;
		public static final int			id_2131231448		= 2131231448;
		public static final int			id_2131231503		= 2131231503;
		public static final int			id_2131231636		= 2131231636;
		public static final int			id_2131230829		= 2131230829;
		public static final int			id_2131230890		= 2131230890;
		public static final int			id_2131230950		= 2131230950;
		public static final int			id_2131231007		= 2131231007;
		public static final int			id_2131231082		= 2131231082;
		public static final int			id_2131231139		= 2131231139;
		public static final int			id_2131231191		= 2131231191;
		public static final int			id_2131231243		= 2131231243;
		public static final int			id_2131231322		= 2131231322;
		public static final int			id_2131231397		= 2131231397;
		public static final int			id_2131231449		= 2131231449;
		public static final int			id_2131231504		= 2131231504;
		public static final int			id_2131231637		= 2131231637;
		public static final int			id_2131230830		= 2131230830;
		public static final int			id_2131230891		= 2131230891;
		public static final int			id_2131230951		= 2131230951;
		public static final int			id_2131231008		= 2131231008;
		public static final int			id_2131231083		= 2131231083;
		public static final int			id_2131231140		= 2131231140;
		public static final int			id_2131231192		= 2131231192;
		public static final int			id_2131231244		= 2131231244;
		public static final int			id_2131231323		= 2131231323;
		public static final int			id_2131231398		= 2131231398;
		public static final int			id_2131231450		= 2131231450;
		public static final int			id_2131231505		= 2131231505;
		public static final int			id_2131231638		= 2131231638;
		public static final int			id_2131230831		= 2131230831;
		public static final int			id_2131230892		= 2131230892;
		public static final int			id_2131230952		= 2131230952;
		public static final int			id_2131231009		= 2131231009;
		public static final int			id_2131231084		= 2131231084;
		public static final int			id_2131231141		= 2131231141;
		public static final int			id_2131231193		= 2131231193;
		public static final int			id_2131231245		= 2131231245;
		public static final int			id_2131231324		= 2131231324;
		public static final int			id_2131231399		= 2131231399;
		public static final int			id_2131231451		= 2131231451;
		public static final int			id_2131231506		= 2131231506;
		public static final int			id_2131231639		= 2131231639;
		public static final int			id_2131230832		= 2131230832;
		public static final int			id_2131230893		= 2131230893;
		public static final int			id_2131230953		= 2131230953;
		public static final int			id_2131231010		= 2131231010;
		public static final int			id_2131231085		= 2131231085;
		public static final int			id_2131231142		= 2131231142;
		public static final int			id_2131231194		= 2131231194;
		public static final int			id_2131231246		= 2131231246;
		public static final int			id_2131231325		= 2131231325;
		public static final int			id_2131231400		= 2131231400;
		public static final int			id_2131231452		= 2131231452;
		public static final int			id_2131231507		= 2131231507;
		public static final int			id_2131231641		= 2131231641;
		public static final int			id_2131230833		= 2131230833;
		public static final int			id_2131230894		= 2131230894;
		public static final int			id_2131230954		= 2131230954;
		public static final int			id_2131231011		= 2131231011;
		public static final int			id_2131231086		= 2131231086;
		public static final int			id_2131231143		= 2131231143;
		public static final int			id_2131231195		= 2131231195;
		public static final int			id_2131231247		= 2131231247;
		public static final int			id_2131231326		= 2131231326;
		public static final int			id_2131231401		= 2131231401;
		public static final int			id_2131231453		= 2131231453;
		public static final int			id_2131231509		= 2131231509;
		public static final int			id_2131231642		= 2131231642;
		public static final int			id_2131230834		= 2131230834;
		public static final int			id_2131230895		= 2131230895;
		public static final int			id_2131230955		= 2131230955;
		public static final int			id_2131231012		= 2131231012;
		public static final int			id_2131231087		= 2131231087;
		public static final int			id_2131231144		= 2131231144;
		public static final int			id_2131231196		= 2131231196;
		public static final int			id_2131231248		= 2131231248;
		public static final int			id_2131231327		= 2131231327;
		public static final int			id_2131231402		= 2131231402;
		public static final int			id_2131231454		= 2131231454;
		public static final int			id_2131231510		= 2131231510;
		public static final int			id_2131231643		= 2131231643;
		public static final int			id_2131230835		= 2131230835;
		public static final int			id_2131230896		= 2131230896;
		public static final int			id_2131230956		= 2131230956;
		public static final int			id_2131231013		= 2131231013;
		public static final int			id_2131231088		= 2131231088;
		public static final int			id_2131231145		= 2131231145;
		public static final int			id_2131231197		= 2131231197;
		public static final int			id_2131231249		= 2131231249;
		public static final int			id_2131231328		= 2131231328;
		public static final int			id_2131231403		= 2131231403;
		public static final int			id_2131231455		= 2131231455;
		public static final int			id_2131231511		= 2131231511;
		public static final int			id_2131231646		= 2131231646;
		public static final int			id_2131230836		= 2131230836;
		public static final int			id_2131230897		= 2131230897;
		public static final int			id_2131230957		= 2131230957;
		public static final int			id_2131231014		= 2131231014;
		public static final int			id_2131231089		= 2131231089;
		public static final int			id_2131231146		= 2131231146;
		public static final int			id_2131231198		= 2131231198;
		public static final int			id_2131231250		= 2131231250;
		public static final int			id_2131231329		= 2131231329;
		public static final int			id_2131231404		= 2131231404;
		public static final int			id_2131231456		= 2131231456;
		public static final int			id_2131231512		= 2131231512;
		public static final int			id_2131230837		= 2131230837;
		public static final int			id_2131230898		= 2131230898;
		public static final int			id_2131230958		= 2131230958;
		public static final int			id_2131231015		= 2131231015;
		public static final int			id_2131231090		= 2131231090;
		public static final int			id_2131231147		= 2131231147;
		public static final int			id_2131231199		= 2131231199;
		public static final int			id_2131231251		= 2131231251;
		public static final int			id_2131231330		= 2131231330;
		public static final int			id_2131231405		= 2131231405;
		public static final int			id_2131231457		= 2131231457;
		public static final int			id_2131231516		= 2131231516;
		public static final int			id_2131230838		= 2131230838;
		public static final int			id_2131230899		= 2131230899;
		public static final int			id_2131230959		= 2131230959;
		public static final int			id_2131231016		= 2131231016;
		public static final int			id_2131231091		= 2131231091;
		public static final int			id_2131231148		= 2131231148;
		public static final int			id_2131231200		= 2131231200;
		public static final int			id_2131231252		= 2131231252;
		public static final int			id_2131231331		= 2131231331;
		public static final int			id_2131231406		= 2131231406;
		public static final int			id_2131231458		= 2131231458;
		public static final int			id_2131231533		= 2131231533;
		public static final int			id_2131230839		= 2131230839;
		public static final int			id_2131230900		= 2131230900;
		public static final int			id_2131230960		= 2131230960;
		public static final int			id_2131231017		= 2131231017;
		public static final int			id_2131231092		= 2131231092;
		public static final int			id_2131231149		= 2131231149;
		public static final int			id_2131231201		= 2131231201;
		public static final int			id_2131231253		= 2131231253;
		public static final int			id_2131231333		= 2131231333;
		public static final int			id_2131231407		= 2131231407;
		public static final int			id_2131231459		= 2131231459;
		public static final int			id_2131231534		= 2131231534;
		public static final int			id_2131230840		= 2131230840;
		public static final int			id_2131230901		= 2131230901;
		public static final int			id_2131230961		= 2131230961;
		public static final int			id_2131231018		= 2131231018;
		public static final int			id_2131231093		= 2131231093;
		public static final int			id_2131231150		= 2131231150;
		public static final int			id_2131231202		= 2131231202;
		public static final int			id_2131231257		= 2131231257;
		public static final int			id_2131231337		= 2131231337;
		public static final int			id_2131231408		= 2131231408;
		public static final int			id_2131231460		= 2131231460;
		public static final int			id_2131231535		= 2131231535;
		public static final int			id_2131230846		= 2131230846;
		public static final int			id_2131230902		= 2131230902;
		public static final int			id_2131230962		= 2131230962;
		public static final int			id_2131231019		= 2131231019;
		public static final int			id_2131231094		= 2131231094;
		public static final int			id_2131231151		= 2131231151;
		public static final int			id_2131231203		= 2131231203;
		public static final int			id_2131231270		= 2131231270;
		public static final int			id_2131231338		= 2131231338;
		public static final int			id_2131231409		= 2131231409;
		public static final int			id_2131231461		= 2131231461;
		public static final int			id_2131231536		= 2131231536;
		public static final int			id_2131230847		= 2131230847;
		public static final int			id_2131230903		= 2131230903;
		public static final int			id_2131230963		= 2131230963;
		public static final int			id_2131231020		= 2131231020;
		public static final int			id_2131231095		= 2131231095;
		public static final int			id_2131231152		= 2131231152;
		public static final int			id_2131231204		= 2131231204;
		public static final int			id_2131231272		= 2131231272;
		public static final int			id_2131231339		= 2131231339;
		public static final int			id_2131231410		= 2131231410;
		public static final int			id_2131231462		= 2131231462;
		public static final int			id_2131231537		= 2131231537;
		public static final int			id_2131230848		= 2131230848;
		public static final int			id_2131230904		= 2131230904;
		public static final int			id_2131230964		= 2131230964;
		public static final int			id_2131231021		= 2131231021;
		public static final int			id_2131231096		= 2131231096;
		public static final int			id_2131231153		= 2131231153;
		public static final int			id_2131231205		= 2131231205;
		public static final int			id_2131231275		= 2131231275;
		public static final int			id_2131231340		= 2131231340;
		public static final int			id_2131231411		= 2131231411;
		public static final int			id_2131231463		= 2131231463;
		public static final int			id_2131231538		= 2131231538;
		public static final int			id_2131230849		= 2131230849;
		public static final int			id_2131230905		= 2131230905;
		public static final int			id_2131230965		= 2131230965;
		public static final int			id_2131231022		= 2131231022;
		public static final int			id_2131231097		= 2131231097;
		public static final int			id_2131231154		= 2131231154;
		public static final int			id_2131231206		= 2131231206;
		public static final int			id_2131231276		= 2131231276;
		public static final int			id_2131231341		= 2131231341;
		public static final int			id_2131231412		= 2131231412;
		public static final int			id_2131231464		= 2131231464;
		public static final int			id_2131231539		= 2131231539;
		public static final int			id_2131230850		= 2131230850;
		public static final int			id_2131230914		= 2131230914;
		public static final int			id_2131230966		= 2131230966;
		public static final int			id_2131231023		= 2131231023;
		public static final int			id_2131231098		= 2131231098;
		public static final int			id_2131231155		= 2131231155;
		public static final int			id_2131231207		= 2131231207;
		public static final int			id_2131231277		= 2131231277;
		public static final int			id_2131231342		= 2131231342;
		public static final int			id_2131231413		= 2131231413;
		public static final int			id_2131231465		= 2131231465;
		public static final int			id_2131231540		= 2131231540;
		/**
		 * 2131230784, the lowest id in the group, is first declared here, well after many higher
		 * values. From this row on, each row starts with a value from that low run.
		 */
		public static final int			id_2131230784		= 2131230784;
		public static final int			id_2131230851		= 2131230851;
		public static final int			id_2131230915		= 2131230915;
		public static final int			id_2131230967		= 2131230967;
		public static final int			id_2131231024		= 2131231024;
		public static final int			id_2131231099		= 2131231099;
		public static final int			id_2131231156		= 2131231156;
		public static final int			id_2131231208		= 2131231208;
		public static final int			id_2131231278		= 2131231278;
		public static final int			id_2131231344		= 2131231344;
		public static final int			id_2131231414		= 2131231414;
		public static final int			id_2131231466		= 2131231466;
		public static final int			id_2131231541		= 2131231541;
		public static final int			id_2131230785		= 2131230785;
		public static final int			id_2131230852		= 2131230852;
		public static final int			id_2131230916		= 2131230916;
		public static final int			id_2131230968		= 2131230968;
		public static final int			id_2131231025		= 2131231025;
		public static final int			id_2131231100		= 2131231100;
		public static final int			id_2131231157		= 2131231157;
		public static final int			id_2131231209		= 2131231209;
		public static final int			id_2131231281		= 2131231281;
		public static final int			id_2131231345		= 2131231345;
		public static final int			id_2131231415		= 2131231415;
		public static final int			id_2131231467		= 2131231467;
		public static final int			id_2131231542		= 2131231542;
		public static final int			id_2131230786		= 2131230786;
		public static final int			id_2131230853		= 2131230853;
		public static final int			id_2131230917		= 2131230917;
		public static final int			id_2131230969		= 2131230969;
		public static final int			id_2131231026		= 2131231026;
		public static final int			id_2131231101		= 2131231101;
		public static final int			id_2131231158		= 2131231158;
		public static final int			id_2131231210		= 2131231210;
		public static final int			id_2131231282		= 2131231282;
		public static final int			id_2131231348		= 2131231348;
		public static final int			id_2131231416		= 2131231416;
		public static final int			id_2131231468		= 2131231468;
		public static final int			id_2131231543		= 2131231543;
		public static final int			id_2131230787		= 2131230787;
		public static final int			id_2131230854		= 2131230854;
		public static final int			id_2131230918		= 2131230918;
		public static final int			id_2131230970		= 2131230970;
		public static final int			id_2131231027		= 2131231027;
		public static final int			id_2131231102		= 2131231102;
		public static final int			id_2131231159		= 2131231159;
		public static final int			id_2131231211		= 2131231211;
		public static final int			id_2131231283		= 2131231283;
		public static final int			id_2131231352		= 2131231352;
		public static final int			id_2131231417		= 2131231417;
		public static final int			id_2131231469		= 2131231469;
		public static final int			id_2131231544		= 2131231544;
		public static final int			id_2131230788		= 2131230788;
		public static final int			id_2131230855		= 2131230855;
		public static final int			id_2131230919		= 2131230919;
		public static final int			id_2131230971		= 2131230971;
		public static final int			id_2131231028		= 2131231028;
		public static final int			id_2131231103		= 2131231103;
		public static final int			id_2131231160		= 2131231160;
		public static final int			id_2131231212		= 2131231212;
		public static final int			id_2131231284		= 2131231284;
		public static final int			id_2131231353		= 2131231353;
		public static final int			id_2131231418		= 2131231418;
		public static final int			id_2131231470		= 2131231470;
		public static final int			id_2131231545		= 2131231545;
		public static final int			id_2131230789		= 2131230789;
		public static final int			id_2131230856		= 2131230856;
		public static final int			id_2131230920		= 2131230920;
		public static final int			id_2131230972		= 2131230972;
		public static final int			id_2131231029		= 2131231029;
		public static final int			id_2131231104		= 2131231104;
		public static final int			id_2131231161		= 2131231161;
		public static final int			id_2131231213		= 2131231213;
		public static final int			id_2131231285		= 2131231285;
		public static final int			id_2131231354		= 2131231354;
		public static final int			id_2131231419		= 2131231419;
		public static final int			id_2131231471		= 2131231471;
		public static final int			id_2131231546		= 2131231546;
		public static final int			id_2131230790		= 2131230790;
		public static final int			id_2131230857		= 2131230857;
		public static final int			id_2131230921		= 2131230921;
		public static final int			id_2131230973		= 2131230973;
		public static final int			id_2131231030		= 2131231030;
		public static final int			id_2131231105		= 2131231105;
		public static final int			id_2131231162		= 2131231162;
		public static final int			id_2131231214		= 2131231214;
		public static final int			id_2131231286		= 2131231286;
		public static final int			id_2131231355		= 2131231355;
		public static final int			id_2131231420		= 2131231420;
		public static final int			id_2131231472		= 2131231472;
		public static final int			id_2131231547		= 2131231547;
		public static final int			id_2131230801		= 2131230801;
		public static final int			id_2131230858		= 2131230858;
		public static final int			id_2131230922		= 2131230922;
		public static final int			id_2131230974		= 2131230974;
		public static final int			id_2131231031		= 2131231031;
		public static final int			id_2131231106		= 2131231106;
		public static final int			id_2131231163		= 2131231163;
		public static final int			id_2131231215		= 2131231215;
		public static final int			id_2131231287		= 2131231287;
		public static final int			id_2131231356		= 2131231356;
		public static final int			id_2131231421		= 2131231421;
		public static final int			id_2131231473		= 2131231473;
		public static final int			id_2131231548		= 2131231548;
		public static final int			id_2131230802		= 2131230802;
		public static final int			id_2131230859		= 2131230859;
		public static final int			id_2131230923		= 2131230923;
		public static final int			id_2131230975		= 2131230975;
		public static final int			id_2131231032		= 2131231032;
		public static final int			id_2131231107		= 2131231107;
		public static final int			id_2131231164		= 2131231164;
		public static final int			id_2131231216		= 2131231216;
		public static final int			id_2131231290		= 2131231290;
		public static final int			id_2131231357		= 2131231357;
		public static final int			id_2131231422		= 2131231422;
		public static final int			id_2131231474		= 2131231474;
		public static final int			id_2131231549		= 2131231549;
		public static final int			id_2131230803		= 2131230803;
		public static final int			id_2131230860		= 2131230860;
		public static final int			id_2131230924		= 2131230924;
		public static final int			id_2131230976		= 2131230976;
		public static final int			id_2131231033		= 2131231033;
		public static final int			id_2131231108		= 2131231108;
		public static final int			id_2131231165		= 2131231165;
		public static final int			id_2131231217		= 2131231217;
		public static final int			id_2131231296		= 2131231296;
		public static final int			id_2131231358		= 2131231358;
		public static final int			id_2131231423		= 2131231423;
		public static final int			id_2131231475		= 2131231475;
		public static final int			id_2131231550		= 2131231550;
		public static final int			id_2131230804		= 2131230804;
		public static final int			id_2131230861		= 2131230861;
		public static final int			id_2131230925		= 2131230925;
		public static final int			id_2131230977		= 2131230977;
		public static final int			id_2131231034		= 2131231034;
		public static final int			id_2131231109		= 2131231109;
		public static final int			id_2131231166		= 2131231166;
		public static final int			id_2131231218		= 2131231218;
		public static final int			id_2131231297		= 2131231297;
		public static final int			id_2131231361		= 2131231361;
		public static final int			id_2131231424		= 2131231424;
		public static final int			id_2131231476		= 2131231476;
		public static final int			id_2131231551		= 2131231551;
		public static final int			id_2131230805		= 2131230805;
		public static final int			id_2131230862		= 2131230862;
		public static final int			id_2131230926		= 2131230926;
		public static final int			id_2131230978		= 2131230978;
		public static final int			id_2131231035		= 2131231035;
		public static final int			id_2131231110		= 2131231110;
		public static final int			id_2131231167		= 2131231167;
		public static final int			id_2131231219		= 2131231219;
		public static final int			id_2131231298		= 2131231298;
		public static final int			id_2131231362		= 2131231362;
		public static final int			id_2131231425		= 2131231425;
		public static final int			id_2131231477		= 2131231477;
		public static final int			id_2131231552		= 2131231552;
		public static final int			id_2131230806		= 2131230806;
		public static final int			id_2131230863		= 2131230863;
		public static final int			id_2131230927		= 2131230927;
		public static final int			id_2131230979		= 2131230979;
		public static final int			id_2131231036		= 2131231036;
		public static final int			id_2131231111		= 2131231111;
		public static final int			id_2131231168		= 2131231168;
		public static final int			id_2131231220		= 2131231220;
		public static final int			id_2131231299		= 2131231299;
		public static final int			id_2131231363		= 2131231363;
		public static final int			id_2131231426		= 2131231426;
		public static final int			id_2131231478		= 2131231478;
		public static final int			id_2131231553		= 2131231553;
		public static final int			id_2131230807		= 2131230807;
		public static final int			id_2131230866		= 2131230866;
		public static final int			id_2131230928		= 2131230928;
		public static final int			id_2131230980		= 2131230980;
		public static final int			id_2131231049		= 2131231049;
		public static final int			id_2131231117		= 2131231117;
		public static final int			id_2131231169		= 2131231169;
		public static final int			id_2131231221		= 2131231221;
		public static final int			id_2131231300		= 2131231300;
		public static final int			id_2131231370		= 2131231370;
		public static final int			id_2131231427		= 2131231427;
		public static final int			id_2131231479		= 2131231479;
		public static final int			id_2131231554		= 2131231554;
		public static final int			id_2131230808		= 2131230808;
		public static final int			id_2131230867		= 2131230867;
		public static final int			id_2131230929		= 2131230929;
		public static final int			id_2131230981		= 2131230981;
		public static final int			id_2131231050		= 2131231050;
		public static final int			id_2131231118		= 2131231118;
		public static final int			id_2131231170		= 2131231170;
		public static final int			id_2131231222		= 2131231222;
		public static final int			id_2131231301		= 2131231301;
		public static final int			id_2131231371		= 2131231371;
		public static final int			id_2131231428		= 2131231428;
		public static final int			id_2131231480		= 2131231480;
		public static final int			id_2131231555		= 2131231555;
		public static final int			id_2131230809		= 2131230809;
		public static final int			id_2131230868		= 2131230868;
		public static final int			id_2131230930		= 2131230930;
		public static final int			id_2131230982		= 2131230982;
		public static final int			id_2131231062		= 2131231062;
		public static final int			id_2131231119		= 2131231119;
		public static final int			id_2131231171		= 2131231171;
		public static final int			id_2131231223		= 2131231223;
		public static final int			id_2131231302		= 2131231302;
		public static final int			id_2131231372		= 2131231372;
		public static final int			id_2131231429		= 2131231429;
		public static final int			id_2131231481		= 2131231481;
		public static final int			id_2131231556		= 2131231556;
		public static final int			id_2131230810		= 2131230810;
		public static final int			id_2131230869		= 2131230869;
		public static final int			id_2131230931		= 2131230931;
		public static final int			id_2131230983		= 2131230983;
		public static final int			id_2131231063		= 2131231063;
		public static final int			id_2131231120		= 2131231120;
		public static final int			id_2131231172		= 2131231172;
		public static final int			id_2131231224		= 2131231224;
		public static final int			id_2131231303		= 2131231303;
		public static final int			id_2131231373		= 2131231373;
		public static final int			id_2131231430		= 2131231430;
		public static final int			id_2131231482		= 2131231482;
		public static final int			id_2131231561		= 2131231561;
		public static final int			id_2131230811		= 2131230811;
		public static final int			id_2131230870		= 2131230870;
		public static final int			id_2131230932		= 2131230932;
		public static final int			id_2131230984		= 2131230984;
		public static final int			id_2131231064		= 2131231064;
		public static final int			id_2131231121		= 2131231121;
		public static final int			id_2131231173		= 2131231173;
		public static final int			id_2131231225		= 2131231225;
		public static final int			id_2131231304		= 2131231304;
		public static final int			id_2131231374		= 2131231374;
		public static final int			id_2131231431		= 2131231431;
		public static final int			id_2131231483		= 2131231483;
		public static final int			id_2131231582		= 2131231582;
		public static final int			id_2131230812		= 2131230812;
		public static final int			id_2131230873		= 2131230873;
		public static final int			id_2131230933		= 2131230933;
		public static final int			id_2131230985		= 2131230985;
		public static final int			id_2131231065		= 2131231065;
		public static final int			id_2131231122		= 2131231122;
		public static final int			id_2131231174		= 2131231174;
		public static final int			id_2131231226		= 2131231226;
		public static final int			id_2131231305		= 2131231305;
		public static final int			id_2131231375		= 2131231375;
		public static final int			id_2131231432		= 2131231432;
		public static final int			id_2131231484		= 2131231484;
		public static final int			id_2131231583		= 2131231583;
		public static final int			id_2131230813		= 2131230813;
		public static final int			id_2131230874		= 2131230874;
		public static final int			id_2131230934		= 2131230934;
		public static final int			id_2131230986		= 2131230986;
		public static final int			id_2131231066		= 2131231066;
		public static final int			id_2131231123		= 2131231123;
		public static final int			id_2131231175		= 2131231175;
		public static final int			id_2131231227		= 2131231227;
		public static final int			id_2131231306		= 2131231306;
		public static final int			id_2131231376		= 2131231376;
		public static final int			id_2131231433		= 2131231433;
		public static final int			id_2131231486		= 2131231486;
		public static final int			id_2131231602		= 2131231602;
		public static final int			id_2131230814		= 2131230814;
		public static final int			id_2131230875		= 2131230875;
		public static final int			id_2131230935		= 2131230935;
		public static final int			id_2131230987		= 2131230987;
		public static final int			id_2131231067		= 2131231067;
		public static final int			id_2131231124		= 2131231124;
		public static final int			id_2131231176		= 2131231176;
		public static final int			id_2131231228		= 2131231228;
		public static final int			id_2131231307		= 2131231307;
		public static final int			id_2131231377		= 2131231377;
		public static final int			id_2131231434		= 2131231434;
		public static final int			id_2131231487		= 2131231487;
		public static final int			id_2131231613		= 2131231613;
		public static final int			id_2131230815		= 2131230815;
		public static final int			id_2131230876		= 2131230876;
		public static final int			id_2131230936		= 2131230936;
		public static final int			id_2131230988		= 2131230988;
		public static final int			id_2131231068		= 2131231068;
		public static final int			id_2131231125		= 2131231125;
		public static final int			id_2131231177		= 2131231177;
		public static final int			id_2131231229		= 2131231229;
		public static final int			id_2131231308		= 2131231308;
		public static final int			id_2131231378		= 2131231378;
		public static final int			id_2131231435		= 2131231435;
		public static final int			id_2131231490		= 2131231490;
		public static final int			id_2131231614		= 2131231614;
		public static final int			id_2131230816		= 2131230816;
		public static final int			id_2131230877		= 2131230877;
		public static final int			id_2131230937		= 2131230937;
		public static final int			id_2131230989		= 2131230989;
		public static final int			id_2131231069		= 2131231069;
		public static final int			id_2131231126		= 2131231126;
		public static final int			id_2131231178		= 2131231178;
		public static final int			id_2131231230		= 2131231230;
		public static final int			id_2131231309		= 2131231309;
		public static final int			id_2131231379		= 2131231379;
		public static final int			id_2131231436		= 2131231436;
		public static final int			id_2131231491		= 2131231491;
		public static final int			id_2131231615		= 2131231615;
		public static final int			id_2131230817		= 2131230817;
		public static final int			id_2131230878		= 2131230878;
		public static final int			id_2131230938		= 2131230938;
		public static final int			id_2131230990		= 2131230990;
		public static final int			id_2131231070		= 2131231070;
		public static final int			id_2131231127		= 2131231127;
		public static final int			id_2131231179		= 2131231179;
		public static final int			id_2131231231		= 2131231231;
		public static final int			id_2131231310		= 2131231310;
		public static final int			id_2131231380		= 2131231380;
		public static final int			id_2131231437		= 2131231437;
		public static final int			id_2131231492		= 2131231492;
		public static final int			id_2131231616		= 2131231616;
		public static final int			id_2131230818		= 2131230818;
		public static final int			id_2131230879		= 2131230879;
		public static final int			id_2131230939		= 2131230939;
		public static final int			id_2131230991		= 2131230991;
		public static final int			id_2131231071		= 2131231071;
		public static final int			id_2131231128		= 2131231128;
		public static final int			id_2131231180		= 2131231180;
		public static final int			id_2131231232		= 2131231232;
		public static final int			id_2131231311		= 2131231311;
		public static final int			id_2131231381		= 2131231381;
		public static final int			id_2131231438		= 2131231438;
		public static final int			id_2131231493		= 2131231493;
		public static final int			id_2131231617		= 2131231617;
		public static final int			id_2131230819		= 2131230819;
		public static final int			id_2131230880		= 2131230880;
		public static final int			id_2131230940		= 2131230940;
		public static final int			id_2131230992		= 2131230992;
		public static final int			id_2131231072		= 2131231072;
		public static final int			id_2131231129		= 2131231129;
		public static final int			id_2131231181		= 2131231181;
		public static final int			id_2131231233		= 2131231233;
		public static final int			id_2131231312		= 2131231312;
		public static final int			id_2131231382		= 2131231382;
		public static final int			id_2131231439		= 2131231439;
		public static final int			id_2131231494		= 2131231494;
		public static final int			id_2131231618		= 2131231618;
	}

	/** Layout resources. */
	public static final class LayoutIds	{
		/**
		 * Layout fields begin with a higher run starting at 2131427383 and only later list the
		 * lower run from 2131427356 to 2131427382. Several values are absent from the whole group:
		 * 2131427370, 2131427395 to 2131427400, 2131427406 to 2131427408, and 2131427412.
		 */
		public static final int			layout_2131427383		= 2131427383;
		public static final int			layout_2131427384		= 2131427384;
		public static final int			layout_2131427385		= 2131427385;
		public static final int			layout_2131427386		= 2131427386;
		public static final int			layout_2131427387		= 2131427387;
		public static final int			layout_2131427388		= 2131427388;
		public static final int			layout_2131427389		= 2131427389;
		public static final int			layout_2131427390		= 2131427390;
		public static final int			layout_2131427391		= 2131427391;
		public static final int			layout_2131427392		= 2131427392;
		public static final int			layout_2131427393		= 2131427393;
		public static final int			layout_2131427394		= 2131427394;
		public static final int			layout_2131427401		= 2131427401;
		public static final int			layout_2131427402		= 2131427402;
		public static final int			layout_2131427403		= 2131427403;
		public static final int			layout_2131427404		= 2131427404;
		public static final int			layout_2131427405		= 2131427405;
		public static final int			layout_2131427409		= 2131427409;
		public static final int			layout_2131427410		= 2131427410;
		public static final int			layout_2131427411		= 2131427411;
		public static final int			layout_2131427413		= 2131427413;
		public static final int			layout_2131427414		= 2131427414;
		public static final int			layout_2131427415		= 2131427415;
		public static final int			layout_2131427416		= 2131427416;
		/**
		 * The lower run starts here; every layout id from this line down sorts before every layout
		 * id declared above it.
		 */
		public static final int			layout_2131427356		= 2131427356;
		public static final int			layout_2131427357		= 2131427357;
		public static final int			layout_2131427358		= 2131427358;
		public static final int			layout_2131427359		= 2131427359;
		public static final int			layout_2131427360		= 2131427360;
		public static final int			layout_2131427361		= 2131427361;
		public static final int			layout_2131427362		= 2131427362;
		public static final int			layout_2131427363		= 2131427363;
		public static final int			layout_2131427364		= 2131427364;
		public static final int			layout_2131427365		= 2131427365;
		public static final int			layout_2131427366		= 2131427366;
		public static final int			layout_2131427367		= 2131427367;
		public static final int			layout_2131427368		= 2131427368;
		public static final int			layout_2131427369		= 2131427369;
		public static final int			layout_2131427371		= 2131427371;
		public static final int			layout_2131427372		= 2131427372;
		public static final int			layout_2131427373		= 2131427373;
		public static final int			layout_2131427374		= 2131427374;
		public static final int			layout_2131427375		= 2131427375;
		public static final int			layout_2131427376		= 2131427376;
		public static final int			layout_2131427377		= 2131427377;
		public static final int			layout_2131427378		= 2131427378;
		public static final int			layout_2131427379		= 2131427379;
		public static final int			layout_2131427380		= 2131427380;
		public static final int			layout_2131427381		= 2131427381;
		public static final int			layout_2131427382		= 2131427382;
	}

	/** Mipmap resources. */
	public static final class MipmapIds	{
		/**
		 * Unlike most groups, the four mipmap values are contiguous, from 2131492864 to
		 * 2131492867. Nothing in this file relies on that, and each constant still carries its own
		 * literal value rather than an offset from the first.
		 */
		public static final int			mipmap_2131492864		= 2131492864;
		public static final int			mipmap_2131492865		= 2131492865;
		public static final int			mipmap_2131492866		= 2131492866;
		public static final int			mipmap_2131492867		= 2131492867;
	}

	/** String resources. */
	public static final class StringIds	{
		/**
		 * String fields are declared in rows of five or six values spread across the range
		 * 2131558400 to 2131558719. The group has gaps, such as 2131558437 to 2131558463, and
		 * 2131558667 and 2131558677. Iterating across string ids by adding one would hit values
		 * with no constant here.
		 */
		public static final int			string_2131558426		= 2131558426;
		public static final int			string_2131558505		= 2131558505;
		public static final int			string_2131558557		= 2131558557;
		public static final int			string_2131558609		= 2131558609;
		public static final int			string_2131558661		= 2131558661;
		public static final int			string_2131558715		= 2131558715;
		public static final int			string_2131558427		= 2131558427;
		public static final int			string_2131558506		= 2131558506;
		public static final int			string_2131558558		= 2131558558;
		public static final int			string_2131558610		= 2131558610;
		public static final int			string_2131558662		= 2131558662;
		public static final int			string_2131558716		= 2131558716;
		public static final int			string_2131558428		= 2131558428;
		public static final int			string_2131558507		= 2131558507;
		public static final int			string_2131558559		= 2131558559;
		public static final int			string_2131558611		= 2131558611;
		public static final int			string_2131558663		= 2131558663;
		public static final int			string_2131558717		= 2131558717;
		public static final int			string_2131558429		= 2131558429;
		public static final int			string_2131558508		= 2131558508;
		public static final int			string_2131558560		= 2131558560;
		public static final int			string_2131558612		= 2131558612;
		public static final int			string_2131558664		= 2131558664;
		public static final int			string_2131558718		= 2131558718;
		public static final int			string_2131558430		= 2131558430;
		public static final int			string_2131558509		= 2131558509;
		public static final int			string_2131558561		= 2131558561;
		public static final int			string_2131558613		= 2131558613;
		public static final int			string_2131558665		= 2131558665;
		public static final int			string_2131558719		= 2131558719;
		public static final int			string_2131558431		= 2131558431;
		public static final int			string_2131558510		= 2131558510;
		public static final int			string_2131558562		= 2131558562;
		public static final int			string_2131558614		= 2131558614;
		public static final int			string_2131558666		= 2131558666;
		public static final int			string_2131558432		= 2131558432;
		public static final int			string_2131558511		= 2131558511;
		public static final int			string_2131558563		= 2131558563;
		public static final int			string_2131558615		= 2131558615;
		public static final int			string_2131558668		= 2131558668;
		public static final int			string_2131558433		= 2131558433;
		public static final int			string_2131558512		= 2131558512;
		public static final int			string_2131558564		= 2131558564;
		public static final int			string_2131558616		= 2131558616;
		public static final int			string_2131558669		= 2131558669;
		public static final int			string_2131558434		= 2131558434;
		public static final int			string_2131558513		= 2131558513;
		public static final int			string_2131558565		= 2131558565;
		public static final int			string_2131558617		= 2131558617;
		public static final int			string_2131558670		= 2131558670;
		public static final int			string_2131558435		= 2131558435;
		public static final int			string_2131558514		= 2131558514;
		public static final int			string_2131558566		= 2131558566;
		public static final int			string_2131558618		= 2131558618;
		public static final int			string_2131558671		= 2131558671;
		public static final int			string_2131558436		= 2131558436;
		public static final int			string_2131558515		= 2131558515;
		public static final int			string_2131558567		= 2131558567;
		public static final int			string_2131558619		= 2131558619;
		public static final int			string_2131558672		= 2131558672;
		public static final int			string_2131558464		= 2131558464;
		public static final int			string_2131558516		= 2131558516;
		public static final int			string_2131558568		= 2131558568;
		public static final int			string_2131558620		= 2131558620;
		public static final int			string_2131558673		= 2131558673;
		public static final int			string_2131558465		= 2131558465;
		public static final int			string_2131558517		= 2131558517;
		public static final int			string_2131558569		= 2131558569;
		public static final int			string_2131558621		= 2131558621;
		public static final int			string_2131558674		= 2131558674;
		public static final int			string_2131558466		= 2131558466;
		public static final int			string_2131558518		= 2131558518;
		public static final int			string_2131558570		= 2131558570;
		public static final int			string_2131558622		= 2131558622;
		public static final int			string_2131558675		= 2131558675;
		public static final int			string_2131558467		= 2131558467;
		public static final int			string_2131558519		= 2131558519;
		public static final int			string_2131558571		= 2131558571;
		public static final int			string_2131558623		= 2131558623;
		public static final int			string_2131558676		= 2131558676;
		public static final int			string_2131558468		= 2131558468;
		public static final int			string_2131558520		= 2131558520;
		public static final int			string_2131558572		= 2131558572;
		public static final int			string_2131558624		= 2131558624;
		public static final int			string_2131558678		= 2131558678;
		public static final int			string_2131558469		= 2131558469;
		public static final int			string_2131558521		= 2131558521;
		public static final int			string_2131558573		= 2131558573;
		public static final int			string_2131558625		= 2131558625;
		public static final int			string_2131558679		= 2131558679;
		public static final int			string_2131558470		= 2131558470;
		public static final int			string_2131558522		= 2131558522;
		public static final int			string_2131558574		= 2131558574;
		public static final int			string_2131558626		= 2131558626;
		public static final int			string_2131558680		= 2131558680;
		public static final int			string_2131558471		= 2131558471;
		public static final int			string_2131558523		= 2131558523;
		public static final int			string_2131558575		= 2131558575;
		public static final int			string_2131558627		= 2131558627;
		public static final int			string_2131558681		= 2131558681;
		public static final int			string_2131558472		= 2131558472;
		public static final int			string_2131558524		= 2131558524;
		public static final int			string_2131558576		= 2131558576;
		public static final int			string_2131558628		= 2131558628;
		public static final int			string_2131558682		= 2131558682;
		public static final int			string_2131558473		= 2131558473;
		public static final int			string_2131558525		= 2131558525;
		public static final int			string_2131558577		= 2131558577;
		public static final int			string_2131558629		= 2131558629;
		public static final int			string_2131558683		= 2131558683;
		public static final int			string_2131558474		= 2131558474;
		public static final int			string_2131558526		= 2131558526;
		public static final int			string_2131558578		= 2131558578;
		public static final int			string_2131558630		= 2131558630;
		public static final int			string_2131558684		= 2131558684;
		public static final int			string_2131558475		= 2131558475;
		public static final int			string_2131558527		= 2131558527;
		public static final int			string_2131558579		= 2131558579;
		public static final int			string_2131558631		= 2131558631;
		public static final int			string_2131558685		= 2131558685;
		public static final int			string_2131558476		= 2131558476;
		public static final int			string_2131558528		= 2131558528;
		public static final int			string_2131558580		= 2131558580;
		public static final int			string_2131558632		= 2131558632;
		public static final int			string_2131558686		= 2131558686;
		public static final int			string_2131558477		= 2131558477;
		public static final int			string_2131558529		= 2131558529;
		public static final int			string_2131558581		= 2131558581;
		public static final int			string_2131558633		= 2131558633;
		public static final int			string_2131558687		= 2131558687;
		public static final int			string_2131558478		= 2131558478;
		public static final int			string_2131558530		= 2131558530;
		public static final int			string_2131558582		= 2131558582;
		public static final int			string_2131558634		= 2131558634;
		public static final int			string_2131558688		= 2131558688;
		/**
		 * 2131558400, the lowest string value, is first declared here, far down the list. From
		 * this row on, each row gains a sixth column starting from that low run.
		 */
		public static final int			string_2131558400		= 2131558400;
		public static final int			string_2131558479		= 2131558479;
		public static final int			string_2131558531		= 2131558531;
		public static final int			string_2131558583		= 2131558583;
		public static final int			string_2131558635		= 2131558635;
		public static final int			string_2131558689		= 2131558689;
		public static final int			string_2131558401		= 2131558401;
		public static final int			string_2131558480		= 2131558480;
		public static final int			string_2131558532		= 2131558532;
		public static final int			string_2131558584		= 2131558584;
		public static final int			string_2131558636		= 2131558636;
		public static final int			string_2131558690		= 2131558690;
		public static final int			string_2131558402		= 2131558402;
		public static final int			string_2131558481		= 2131558481;
		public static final int			string_2131558533		= 2131558533;
		public static final int			string_2131558585		= 2131558585;
		public static final int			string_2131558637		= 2131558637;
		public static final int			string_2131558691		= 2131558691;
		public static final int			string_2131558403		= 2131558403;
		public static final int			string_2131558482		= 2131558482;
		public static final int			string_2131558534		= 2131558534;
		public static final int			string_2131558586		= 2131558586;
		public static final int			string_2131558638		= 2131558638;
		public static final int			string_2131558692		= 2131558692;
		public static final int			string_2131558404		= 2131558404;
		public static final int			string_2131558483		= 2131558483;
		public static final int			string_2131558535		= 2131558535;
		public static final int			string_2131558587		= 2131558587;
		public static final int			string_2131558639		= 2131558639;
		public static final int			string_2131558693		= 2131558693;
		public static final int			string_2131558405		= 2131558405;
		public static final int			string_2131558484		= 2131558484;
		public static final int			string_2131558536		= 2131558536;
		public static final int			string_2131558588		= 2131558588;
		public static final int			string_2131558640		= 2131558640;
		public static final int			string_2131558694		= 2131558694;
		public static final int			string_2131558406		= 2131558406;
		public static final int			string_2131558485		= 2131558485;
		public static final int			string_2131558537		= 2131558537;
		public static final int			string_2131558589		= 2131558589;
		public static final int			string_2131558641		= 2131558641;
		public static final int			string_2131558695		= 2131558695;
		public static final int			string_2131558407		= 2131558407;
		public static final int			string_2131558486		= 2131558486;
		public static final int			string_2131558538		= 2131558538;
		public static final int			string_2131558590		= 2131558590;
		public static final int			string_2131558642		= 2131558642;
		public static final int			string_2131558696		= 2131558696;
		public static final int			string_2131558408		= 2131558408;
		public static final int			string_2131558487		= 2131558487;
		public static final int			string_2131558539		= 2131558539;
		public static final int			string_2131558591		= 2131558591;
		public static final int			string_2131558643		= 2131558643;
		public static final int			string_2131558697		= 2131558697;
		public static final int			string_2131558409		= 2131558409;
		public static final int			string_2131558488		= 2131558488;
		public static final int			string_2131558540		= 2131558540;
		public static final int			string_2131558592		= 2131558592;
		public static final int			string_2131558644		= 2131558644;
		public static final int			string_2131558698		= 2131558698;
		public static final int			string_2131558410		= 2131558410;
		public static final int			string_2131558489		= 2131558489;
		public static final int			string_2131558541		= 2131558541;
		public static final int			string_2131558593		= 2131558593;
		public static final int			string_2131558645		= 2131558645;
		public static final int			string_2131558699		= 2131558699;
		public static final int			string_2131558411		= 2131558411;
		public static final int			string_2131558490		= 2131558490;
		public static final int			string_2131558542		= 2131558542;
		public static final int			string_2131558594		= 2131558594;
		public static final int			string_2131558646		= 2131558646;
		public static final int			string_2131558700		= 2131558700;
		public static final int			string_2131558412		= 2131558412;
		public static final int			string_2131558491		= 2131558491;
		public static final int			string_2131558543		= 2131558543;
		public static final int			string_2131558595		= 2131558595;
		public static final int			string_2131558647		= 2131558647;
		public static final int			string_2131558701		= 2131558701;
		public static final int			string_2131558413		= 2131558413;
		public static final int			string_2131558492		= 2131558492;
		public static final int			string_2131558544		= 2131558544;
		public static final int			string_2131558596		= 2131558596;
		public static final int			string_2131558648		= 2131558648;
		public static final int			string_2131558702		= 2131558702;
		public static final int			string_2131558414		= 2131558414;
		public static final int			string_2131558493		= 2131558493;
		public static final int			string_2131558545		= 2131558545;
		public static final int			string_2131558597		= 2131558597;
		public static final int			string_2131558649		= 2131558649;
		public static final int			string_2131558703		= 2131558703;
		public static final int			string_2131558415		= 2131558415;
		public static final int			string_2131558494		= 2131558494;
		public static final int			string_2131558546		= 2131558546;
		public static final int			string_2131558598		= 2131558598;
		public static final int			string_2131558650		= 2131558650;
		public static final int			string_2131558704		= 2131558704;
		public static final int			string_2131558416		= 2131558416;
		public static final int			string_2131558495		= 2131558495;
		public static final int			string_2131558547		= 2131558547;
		public static final int			string_2131558599		= 2131558599;
		public static final int			string_2131558651		= 2131558651;
		public static final int			string_2131558705		= 2131558705;
		public static final int			string_2131558417		= 2131558417;
		public static final int			string_2131558496		= 2131558496;
		public static final int			string_2131558548		= 2131558548;
		public static final int			string_2131558600		= 2131558600;
		public static final int			string_2131558652		= 2131558652;
		public static final int			string_2131558706		= 2131558706;
		public static final int			string_2131558418		= 2131558418;
		public static final int			string_2131558497		= 2131558497;
		public static final int			string_2131558549		= 2131558549;
		public static final int			string_2131558601		= 2131558601;
		public static final int			string_2131558653		= 2131558653;
		public static final int			string_2131558707		= 2131558707;
		public static final int			string_2131558419		= 2131558419;
		public static final int			string_2131558498		= 2131558498;
		public static final int			string_2131558550		= 2131558550;
		public static final int			string_2131558602		= 2131558602;
		public static final int			string_2131558654		= 2131558654;
		public static final int			string_2131558708		= 2131558708;
		public static final int			string_2131558420		= 2131558420;
		public static final int			string_2131558499		= 2131558499;
		public static final int			string_2131558551		= 2131558551;
		public static final int			string_2131558603		= 2131558603;
		public static final int			string_2131558655		= 2131558655;
		public static final int			string_2131558709		= 2131558709;
		public static final int			string_2131558421		= 2131558421;
		public static final int			string_2131558500		= 2131558500;
		public static final int			string_2131558552		= 2131558552;
		public static final int			string_2131558604		= 2131558604;
		public static final int			string_2131558656		= 2131558656;
		public static final int			string_2131558710		= 2131558710;
		public static final int			string_2131558422		= 2131558422;
		public static final int			string_2131558501		= 2131558501;
		public static final int			string_2131558553		= 2131558553;
		public static final int			string_2131558605		= 2131558605;
		public static final int			string_2131558657		= 2131558657;
		public static final int			string_2131558711		= 2131558711;
		public static final int			string_2131558423		= 2131558423;
		public static final int			string_2131558502		= 2131558502;
		public static final int			string_2131558554		= 2131558554;
		public static final int			string_2131558606		= 2131558606;
		public static final int			string_2131558658		= 2131558658;
		public static final int			string_2131558712		= 2131558712;
		public static final int			string_2131558424		= 2131558424;
		public static final int			string_2131558503		= 2131558503;
		public static final int			string_2131558555		= 2131558555;
		public static final int			string_2131558607		= 2131558607;
		public static final int			string_2131558659		= 2131558659;
		public static final int			string_2131558713		= 2131558713;
		public static final int			string_2131558425		= 2131558425;
		public static final int			string_2131558504		= 2131558504;
		public static final int			string_2131558556		= 2131558556;
		public static final int			string_2131558608		= 2131558608;
		public static final int			string_2131558660		= 2131558660;
		public static final int			string_2131558714		= 2131558714;
	}

	/** Style resources. */
	public static final class StyleIds	{
		/**
		 * There are five style values with a wide spread, from 2131623941 to 2131624290. Only the
		 * first three are contiguous.
		 */
		public static final int			style_2131623941		= 2131623941;
		public static final int			style_2131623942		= 2131623942;
		public static final int			style_2131623943		= 2131623943;
		/**
		 * The jump from 2131623943 to 2131624100 and then to 2131624290 means these style values
		 * cannot be reached from one another by a fixed step.
		 */
		public static final int			style_2131624100		= 2131624100;
		public static final int			style_2131624290		= 2131624290;
	}

	/** Styleable attribute sets and the index of each attribute within its set. */
	public static final class StyleableIds	{
		/**
		 * Each index name pairs a set with one attribute. Its value is that attribute's zero-based
		 * position in the array below with the same set name. For example,
		 * set_2130903082_attr_2130903206 is 1 because set_2130903082[1] is 2130903206. The two
		 * one-element sets have only index 0.
		 */
		public static final int			set_2130903504_attr_2130903504		= 0;
		public static final int			set_2130903255_attr_2130903255		= 0;
		/**
		 * Indices 0 to 14 follow the same order as the fifteen elements of set_2130903082. The
		 * last, set_2130903082_attr_2130903464 = 14, is the final slot of that fifteen-element
		 * array. Inserting an attribute into the array shifts every later position, so all index
		 * constants after the insertion point must be renumbered together.
		 */
		public static final int			set_2130903082_attr_2130903082		= 0;
		public static final int			set_2130903082_attr_2130903206		= 1;
		public static final int			set_2130903082_attr_2130903314		= 2;
		public static final int			set_2130903082_attr_2130903316		= 3;
		public static final int			set_2130903082_attr_2130903317		= 4;
		public static final int			set_2130903082_attr_2130903318		= 5;
		public static final int			set_2130903082_attr_2130903319		= 6;
		public static final int			set_2130903082_attr_2130903320		= 7;
		public static final int			set_2130903082_attr_2130903341		= 8;
		public static final int			set_2130903082_attr_2130903347		= 9;
		public static final int			set_2130903082_attr_2130903387		= 10;
		public static final int			set_2130903082_attr_2130903420		= 11;
		public static final int			set_2130903082_attr_2130903459		= 12;
		public static final int			set_2130903082_attr_2130903463		= 13;
		public static final int			set_2130903082_attr_2130903464		= 14;
		/**
		 * The arrays hold attribute ids, not positions, and each element equals the AttrIds
		 * constant with the same number. For example, set_2130903504 holds the same value as
		 * AttrIds.attr_2130903504. The arrays are declared after the index constants, which is
		 * harmless because every index is a plain literal and does not read the arrays.
		 */
		public static final int[]		set_2130903504		= {2130903504};
		public static final int[]		set_2130903255		= {2130903255};
		/**
		 * The elements are in ascending order, matching both the index constants above and the
		 * declaration order in AttrIds. For example, reading
		 * set_2130903082[set_2130903082_attr_2130903387] means reading position 10, which yields
		 * 2130903387.
		 */
		public static final int[]		set_2130903082		= {2130903082, 2130903206, 2130903314, 2130903316, 2130903317, 2130903318,
				2130903319, 2130903320, 2130903341, 2130903347, 2130903387, 2130903420, 2130903459, 2130903463,
				2130903464};
	}

	/** XML resources. */
	public static final class XmlIds	{
		/**
		 * These two values, 2131755008 and 2131755009, are contiguous and are the highest of any
		 * group in the file.
		 */
		public static final int			xml_2131755008		= 2131755008;
		public static final int			xml_2131755009		= 2131755009;
	}

}
