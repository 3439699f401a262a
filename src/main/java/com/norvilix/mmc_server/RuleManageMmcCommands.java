/*
 * Declares RuleManageMmcCommands, a class with no fields or methods.
 */
package com.norvilix.mmc_server;

public class RuleManageMmcCommands {
}
