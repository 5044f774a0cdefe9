package com.installshield.wizard.platform.win32;

import com.installshield.util.LibraryLoader;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.system.SystemUtilService;

import java.io.IOException;
import java.net.URL;

/**
 * Provides some constants and static utility methods useful in
 * writing windows platform specific code.
 */
public class Win32Utils {

    /* Default category to load action from only*/
    public static final String WINDOWS_PRODUCT_ACTION_CATEGORIES = 
    		" '/Actions/Platform Specific/Windows' '/Platform Specific/Windows/Actions' ";
    
    /* Default category to load action from only*/
    public static final String WINDOWS_WIZARD_ACTION_CATEGORIES = 
    		" '/Actions/Platform Specific/Windows' '/Platform Specific/Windows/Actions' ";
    
    public static final String WINDOWS_CONDITION_CATEGORIES = 
			"'/Platform Specific/Windows'";

	/** Jar containing the class verify code files */
	public static final String JVM_VERIFY_CLASS_NAME = "Verify.jar";
	
	/** Launcher artifacts */

	public static final String LAUNCHER_NAME = "LauncherMain.exe";
	public static final String CONSOLE_LAUNCHER_NAME = "ConsoleLauncher.exe";

	/** Native DLLs */
	public static final String NATIVE_X86_DLL_NAME = "win32ppk.dll";
	public static final String NATIVE_IA64_DLL_NAME = "win64ppk.dll";
	public static final String NATIVE_AMD64_DLL_NAME = "winamd64ppk.dll";
	

	/** Fail-safe uninstallation garbage collection */
	public static final String ISJECLN_NAME = "isjecln.exe";

	/**
	 * Subdirectory names end in "/" so they can be concatenated directly with a file name.
	 */
	public static final String IA64_SUB_DIR = "ia64/";
	public static final String AMD64_SUB_DIR = "amd64/";
	
	private static final String PPK_BUILD_SUB_DIR = "win32ppk/";
	private static final String CLASS_RESOURCE_DIR = "reslib/windowsppk/";
	
	/**
	 * Loads a native library represented by the given URL.
	 * 
	 * @param libURL
	 *            URL to DLL
	 * @param libName
	 *            name assigned to the library sometimes different from the file
	 *            name
	 */
	public static void loadDLL(URL libURL, String libName) {
		try {
			// Debug output appears whenever the is.debug property is set, whatever its value.
			if (System.getProperty("is.debug") != null) {
				System.out.println("Loading DLL " + libURL);
			}
			LibraryLoader.loadLibrary(libURL, libName);
		} catch (Throwable t) {
			System.out.println(LocalizedStringResolver.resolve("com.installshield.wizard.platform.win32.i18n.Win32Resources",
					"Win32Utils.cannotLoadJniDll",
					new String[] { libURL.toString() }));
			t.printStackTrace();
		}
	}

	/**
	 * Retrieves the Windows PPK build subdirectory.
	 * 
	 * @return the build subdirectory
	 */	   
	public static String getWindowsPPKBuildSubdir() {
		return PPK_BUILD_SUB_DIR;
	}

	/** Verifier java classes in jar form */
	public static String getVerifyClassBuildResource() {
		// Build paths are the PPK build subdirectory plus a file name, e.g. "win32ppk/Verify.jar".
		return getWindowsPPKBuildSubdir() + JVM_VERIFY_CLASS_NAME;
	}


	public static String getWin32LauncherBuildResource() {
		return getWindowsPPKBuildSubdir() + LAUNCHER_NAME;
	}

	public static String getWin32ConsoleLauncherBuildResource() {
		return getWindowsPPKBuildSubdir() + CONSOLE_LAUNCHER_NAME;
	}

	public static String getWindowsIA64LauncherBuildResource() {
		// Architecture subdirectories sit between the build subdirectory and the file, e.g.
		// "win32ppk/ia64/LauncherMain.exe".
		return getWindowsPPKBuildSubdir() + IA64_SUB_DIR + LAUNCHER_NAME;
	}

	public static String getWindowsIA64ConsoleLauncherBuildResource() {
		return getWindowsPPKBuildSubdir() + IA64_SUB_DIR + CONSOLE_LAUNCHER_NAME;
	}

	public static String getWindowsAMD64LauncherBuildResource() {
		return getWindowsPPKBuildSubdir() + AMD64_SUB_DIR + LAUNCHER_NAME;
	}
	
	public static String getWindowsAMD64ConsoleLauncherBuildResource() {
		return getWindowsPPKBuildSubdir() + AMD64_SUB_DIR + CONSOLE_LAUNCHER_NAME;
	}

	public static String getClassResourceSubdir() {
		return CLASS_RESOURCE_DIR;
	}
	
	public static String getBitmode() {
		// The sun.arch.data.model property is checked first and com.ibm.vm.bitmode is the
		// fallback; if neither is set this returns null.
		String result = System.getProperty("sun.arch.data.model");
		if (result != null) {
			return result;
		} else {
			return System.getProperty("com.ibm.vm.bitmode");
		}
	}
	
	public static String getJNIDLLName () {
		String osArch = System.getProperty("os.arch");
		
		if ("ia64".equalsIgnoreCase(osArch)) {
			return Win32Utils.NATIVE_IA64_DLL_NAME;
		} else if ("amd64".equalsIgnoreCase(osArch) && "64".equals(getBitmode())) {
			return Win32Utils.NATIVE_AMD64_DLL_NAME;
		} else {
			return Win32Utils.NATIVE_X86_DLL_NAME;
		}
	}

	public static String getJNIDLLResourceName () {
		String osArch = System.getProperty("os.arch");
		
		if ("ia64".equalsIgnoreCase(osArch)) {
			return Win32Utils.getClassResourceSubdir() + Win32Utils.IA64_SUB_DIR + Win32Utils.getJNIDLLName();
		} else if ("amd64".equalsIgnoreCase(osArch) && "64".equals(getBitmode())) {
			return Win32Utils.getClassResourceSubdir() + Win32Utils.AMD64_SUB_DIR + Win32Utils.getJNIDLLName();
		} else {
			return Win32Utils.getClassResourceSubdir() + Win32Utils.getJNIDLLName();
		}
	}

	//Chosen by the current os.arch
	public static String getPlatformLauncherResource() {
		String osArch = System.getProperty("os.arch");
		// Only ia64 gets its own subdirectory here; every other architecture, amd64 included, gets
		// the launcher at the resource root.
		if (osArch.equalsIgnoreCase("ia64")){
			return getClassResourceSubdir() + IA64_SUB_DIR + LAUNCHER_NAME;
		}
		else {
			return getClassResourceSubdir() + LAUNCHER_NAME;
		}
	}
	
	public static String getWin32LauncherResource() {
		return getClassResourceSubdir() + LAUNCHER_NAME;
	}

	public static String getWin32ConsoleLauncherResource() {
		return getClassResourceSubdir() + CONSOLE_LAUNCHER_NAME;
	}

	public static String getWindowsIA64LauncherResource() {
		// Class resource paths follow the same layout under "reslib/windowsppk/", e.g.
		// "reslib/windowsppk/ia64/LauncherMain.exe".
		return getClassResourceSubdir() + IA64_SUB_DIR + LAUNCHER_NAME;
	}

	public static String getWindowsIA64ConsoleLauncherResource() {
		return getClassResourceSubdir() + IA64_SUB_DIR + CONSOLE_LAUNCHER_NAME;
	}

	public static String getWindowsAMD64LauncherResource() {
		return getClassResourceSubdir() + AMD64_SUB_DIR + LAUNCHER_NAME;
	}

	public static String getWindowsAMD64ConsoleLauncherResource() {
		return getClassResourceSubdir() + AMD64_SUB_DIR + CONSOLE_LAUNCHER_NAME;
	}

	public static String getVerifyClassResource() {
		return getClassResourceSubdir() + JVM_VERIFY_CLASS_NAME;
	}

	//Chosen by the current os.arch
	public static String getPlatformCleanupResource() {
		String osArch = System.getProperty("os.arch");
		// As in getPlatformLauncherResource, only ia64 maps to a subdirectory; e.g.
		// "reslib/windowsppk/ia64/isjecln.exe".
		if (osArch.equalsIgnoreCase("ia64")){
			return getClassResourceSubdir() + IA64_SUB_DIR + ISJECLN_NAME;
		}
		else {
			return getClassResourceSubdir() + ISJECLN_NAME;
		}
	}
	/**
	 * Registers the given DLL library with Windows.
	 * 
	 * @param reg
	 *            system utility service
	 * @param libPath
	 *            location of the library to register
	 * @param runOnRestart
	 *            true if the registration should be performed when the system
	 *            is restarted
	 * 
	 * @throws IOException
	 *             if unable to communicate with the shell
	 * @throws InterruptedException
	 *             if interrupted while waiting for registration process to
	 *             exit
	 * @throws ServiceException
	 *             if an error occurs while adding registration command to the
	 *             system startup commands
	 */
	public static int registerDLL(SystemUtilService reg, String libPath,
			boolean runOnRestart) throws IOException, InterruptedException,
			ServiceException {
		int exitVal = -1;
		// The quotes keep a path with spaces together as one argument in the startup command
		// string.
		String path = "\"" + libPath + "\"";

		if (!runOnRestart) {
			String[] cmd = new String[] { "regsvr32.exe", "/s", path };
			Process p = Runtime.getRuntime().exec(cmd);
			// This blocks until regsvr32 exits, and its exit code is returned; /s keeps regsvr32
			// from showing dialogs.
			p.waitFor();
			exitVal = p.exitValue();
		} else {
			reg.addSystemStartupCommand("regsvr32.exe /s " + path);
			// Zero here only means the command was queued; the registration's real result is not
			// known until the restart runs it.
			exitVal = 0;
		}
		return exitVal;
	}

	/**
	 * Unregisters the given DLL library with Windows.
	 * 
	 * @param reg
	 *            system utility service
	 * @param libPath
	 *            location of the library to unregister
	 * @param runOnRestart
	 *            true if the unregistration should be performed when the system
	 *            is restarted
	 * 
	 * @throws IOException
	 *             if unable to communicate with the shell
	 * @throws InterruptedException
	 *             if interrupted while waiting for unregistration process to
	 *             exit
	 * @throws ServiceException
	 *             if an error occurs while adding unregistration command to the
	 *             system startup commands
	 */
	public static int unregisterDLL(SystemUtilService reg, String libPath,
			boolean runOnRestart) throws IOException, InterruptedException,
			ServiceException {
		int exitVal = -1;
		String path = "\"" + libPath + "\"";

		if (!runOnRestart) {
			// Same as registerDLL, but /u makes regsvr32 unregister the library.
			String[] cmd = new String[] { "regsvr32.exe", "/u", "/s", path };
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			exitVal = p.exitValue();
		} else {
			reg.addSystemStartupCommand("regsvr32.exe /u /s " + path);
			exitVal = 0;
		}
		return exitVal;
	}

}
