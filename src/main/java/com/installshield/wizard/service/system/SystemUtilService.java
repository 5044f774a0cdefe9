package com.installshield.wizard.service.system;

import com.installshield.wizard.service.ServiceException;

/**
 * System utilities that the wizard's caller provides.
 */
public interface SystemUtilService {

	/**
	 * Adds a command to be run when the system next starts.
	 * 
	 * @param command
	 *            the command line to run
	 * @throws ServiceException
	 *             if the command cannot be added
	 */
	void addSystemStartupCommand(String command) throws ServiceException;
}
