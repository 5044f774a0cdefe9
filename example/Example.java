/*
 * Prints the JNI DLL and resource names that Win32Utils picks for the running JVM, and loads the
 * library named by the first argument through Win32Utils.loadDLL. It then registers and
 * unregisters that library, both immediately and on restart, and prints each returned code.
 */
import com.installshield.wizard.platform.win32.Win32Utils;
import com.installshield.wizard.service.system.SystemUtilService;

import java.io.File;

/**
 * Shows what Win32Utils picks for this JVM, loads the library given as the
 * argument, and registers and unregisters it now and on restart.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// The first argument is required, and it is made absolute so that the registration calls
		// get a full path.
		File lib = new File(args[0]).getAbsoluteFile();
		String libPath = lib.getPath();
		System.out.println("JNI DLL name: " + Win32Utils.getJNIDLLName());
		System.out.println("JNI DLL resource: " + Win32Utils.getJNIDLLResourceName());
		System.out.println("Platform launcher resource: " + Win32Utils.getPlatformLauncherResource());
		System.out.println("Platform cleanup resource: " + Win32Utils.getPlatformCleanupResource());

		Win32Utils.loadDLL(lib.toURI().toURL(), lib.getName());

		// The lambda stands in for SystemUtilService and only prints the startup commands that the
		// restart calls would queue.
		SystemUtilService startup = command -> System.out.println("Startup command: " + command);
		System.out.println("Register now: " + Win32Utils.registerDLL(startup, libPath, false));
		System.out.println("Unregister now: " + Win32Utils.unregisterDLL(startup, libPath, false));
		System.out.println("Register on restart: " + Win32Utils.registerDLL(startup, libPath, true));
		System.out.println("Unregister on restart: " + Win32Utils.unregisterDLL(startup, libPath, true));
	}
}
