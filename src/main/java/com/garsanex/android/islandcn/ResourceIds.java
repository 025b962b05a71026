/*
 * Holds integer attribute id arrays as constants, grouped in StyleableIds.
 */
package com.garsanex.android.islandcn;

public final class ResourceIds
{
	/**
	 * Each array is a final reference, but any caller can still change its elements.
	 */
	public static final class StyleableIds
    {

		public static final int attrSetA[] = {
			2130771989, 2130771990
		};
		public static final int attrSetB[] = {
			2130771986, 2130771987, 2130771988
		};
		public static final int attrSetC[] = {
			2130771975
		};
		public static final int attrSetD[] = {
			2130771980, 2130771981, 2130771982, 2130771983
		};
		public static final int attrSetE[] = {
			2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974
		};
		public static final int attrSetF[] = {
			2130771976, 2130771977, 2130771978, 2130771979
		};
		public static final int attrSetG[] = {
			2130771984, 2130771985
		};
    }

}
