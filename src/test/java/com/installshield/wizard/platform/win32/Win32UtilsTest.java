/*
 * Checks the fixed build and class resource paths of Win32Utils, the launcher, cleanup program and
 * JNI DLL it picks from os.arch and the bitmode properties, what loadDLL prints, and registerDLL
 * and unregisterDLL both immediately and through startup commands. The system properties are
 * cloned and restored after every test, so arch settings don't leak between tests.
 */
package com.installshield.wizard.platform.win32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class Win32UtilsTest {

	/**
	 * JUnit builds a new instance for each test, so this clone is taken fresh before every test.
	 */
	private final Properties savedProperties = (Properties) System.getProperties().clone();

	@After
	public void restoreProperties() {
		System.setProperties(savedProperties);
	}

	@Test
	public void buildsBuildAndClassResourcePaths() {
		assertEquals("win32ppk/Verify.jar", Win32Utils.getVerifyClassBuildResource());
		assertEquals("win32ppk/ia64/ConsoleLauncher.exe", Win32Utils.getWindowsIA64ConsoleLauncherBuildResource());
		assertEquals("win32ppk/amd64/LauncherMain.exe", Win32Utils.getWindowsAMD64LauncherBuildResource());
		assertEquals("reslib/windowsppk/Verify.jar", Win32Utils.getVerifyClassResource());
		assertEquals("reslib/windowsppk/ia64/LauncherMain.exe", Win32Utils.getWindowsIA64LauncherResource());
		assertEquals("reslib/windowsppk/amd64/ConsoleLauncher.exe", Win32Utils.getWindowsAMD64ConsoleLauncherResource());
	}

	@Test
	public void choosesPlatformLauncherAndCleanupByArch() {
		// The upper-case value must still pick the ia64 paths, so the arch check is expected to
		// ignore case.
		System.setProperty("os.arch", "IA64");
		assertEquals("reslib/windowsppk/ia64/LauncherMain.exe", Win32Utils.getPlatformLauncherResource());
		assertEquals("reslib/windowsppk/ia64/isjecln.exe", Win32Utils.getPlatformCleanupResource());
		System.setProperty("os.arch", "amd64");
		// The amd64 launcher and cleanup program are expected in the base folder, not in an amd64
		// subfolder.
		assertEquals("reslib/windowsppk/LauncherMain.exe", Win32Utils.getPlatformLauncherResource());
		assertEquals("reslib/windowsppk/isjecln.exe", Win32Utils.getPlatformCleanupResource());
	}

	@Test
	public void choosesJNIDLLByArchAndBitmode() {
		System.setProperty("os.arch", "ia64");
		assertEquals("win64ppk.dll", Win32Utils.getJNIDLLName());
		assertEquals("reslib/windowsppk/ia64/win64ppk.dll", Win32Utils.getJNIDLLResourceName());
		System.setProperty("os.arch", "amd64");
		System.setProperty("sun.arch.data.model", "64");
		assertEquals("winamd64ppk.dll", Win32Utils.getJNIDLLName());
		assertEquals("reslib/windowsppk/amd64/winamd64ppk.dll", Win32Utils.getJNIDLLResourceName());
		// amd64 with a 32-bit data model falls back to the plain win32 DLL.
		System.setProperty("sun.arch.data.model", "32");
		assertEquals("win32ppk.dll", Win32Utils.getJNIDLLName());
		assertEquals("reslib/windowsppk/win32ppk.dll", Win32Utils.getJNIDLLResourceName());
		// With sun.arch.data.model cleared, the bitmode is expected to come from
		// com.ibm.vm.bitmode.
		System.clearProperty("sun.arch.data.model");
		System.setProperty("com.ibm.vm.bitmode", "64");
		assertEquals("64", Win32Utils.getBitmode());
		assertEquals("winamd64ppk.dll", Win32Utils.getJNIDLLName());
	}

	@Test
	public void loadsDLLOrReportsIt() throws Exception {
		// This points at the verify library under java.home/lib, so that a real native file can be
		// loaded.
		String libName = System.mapLibraryName("verify");
		URL lib = Paths.get(System.getProperty("java.home"), "lib", libName).toUri().toURL();
		// Without is.debug, a successful load prints nothing.
		assertEquals("", loadDLL(lib, libName));
		System.setProperty("is.debug", "");
		assertEquals("Loading DLL " + lib, loadDLL(lib, libName).trim());
		System.clearProperty("is.debug");
		// A missing file must not throw; loadDLL is expected to report the failure on System.out.
		URL missing = new File("no-such-dir", libName).toURI().toURL();
		assertEquals("Cannot load the JNI DLL from " + missing, loadDLL(missing, libName).trim());
	}

	/**
	 * Captures everything loadDLL prints; the finally block restores System.out even when loadDLL
	 * throws.
	 */
	private static String loadDLL(URL lib, String libName) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Win32Utils.loadDLL(lib, libName);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void registersAndUnregistersNow() throws Exception {
		// The space in the name checks that the path reaches regsvr32 as a single argument.
		Path lib = Files.createTempFile("lib with space", ".dll");
		// REGSVR32_REGISTRY must name a file that lists registered paths one per line; if it is
		// unset, Paths.get throws NullPointerException.
		Path registry = Paths.get(System.getenv("REGSVR32_REGISTRY"));
		try {
			// The service is null because immediate registration is expected not to use it.
			assertEquals(0, Win32Utils.registerDLL(null, lib.toString(), false));
			assertTrue(Files.readAllLines(registry).contains(lib.toString()));
			assertEquals(0, Win32Utils.unregisterDLL(null, lib.toString(), false));
			assertFalse(Files.readAllLines(registry).contains(lib.toString()));
		} finally {
			Files.delete(lib);
		}
		// Once the file is deleted, both calls are expected to return 3.
		assertEquals(3, Win32Utils.registerDLL(null, lib.toString(), false));
		assertEquals(3, Win32Utils.unregisterDLL(null, lib.toString(), false));
	}

	@Test
	public void registersAndUnregistersOnRestart() throws Exception {
		List<String> commands = new ArrayList<>();
		assertEquals(0, Win32Utils.registerDLL(commands::add, "C:\\my lib.dll", true));
		assertEquals(0, Win32Utils.unregisterDLL(commands::add, "C:\\my lib.dll", true));
		// Each restart command runs regsvr32 silently with /s, adds /u for unregistering, and
		// quotes the path because of its space.
		assertEquals(List.of("regsvr32.exe /s \"C:\\my lib.dll\"", "regsvr32.exe /u /s \"C:\\my lib.dll\""), commands);
	}
}
