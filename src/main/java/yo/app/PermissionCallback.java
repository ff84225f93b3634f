/*
 * Receives a permission request's outcome as one granted-or-denied flag.
 */
package yo.app;

public abstract class PermissionCallback  {
	
	public abstract void onPermissionResult(boolean isGranted);
}
