package com.installshield.wizard.service;

/**
 * Thrown when a wizard service fails.
 */
public class ServiceException extends Exception {
}
