package javax.microedition.lcdui;

public class GLLibInstances 
{
	
	public static int Pointer_GetNumPointers()
	{
		// Only a single pointer is ever reported
		com.solsatra.android.wrapper.z.Wb.indexOf("800x480");
		return 1;
	}
	
	/**
	 * touchIndex is never read, so selecting a pointer changes nothing.
	 */
	public static void Pointer_SetCurrentPointer(int touchIndex)
	{
		com.solsatra.android.wrapper.z.Wb.indexOf("800x480");
	}
} // GLLibInstances
