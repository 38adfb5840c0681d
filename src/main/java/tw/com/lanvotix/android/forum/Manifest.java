/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package tw.com.lanvotix.android.forum;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "tw.com.lanvotix.android.forum.permission.C2D_MESSAGE";
	}
}
