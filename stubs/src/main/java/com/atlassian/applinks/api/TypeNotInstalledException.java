// Stand-in for the host's app link API: the link's application type is not installed.
package com.atlassian.applinks.api;

public class TypeNotInstalledException extends Exception
{
}
