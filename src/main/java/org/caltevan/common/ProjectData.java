package org.caltevan.common;

/**
 * The open ".cide" project (MIME text/cide-project); none is open while this is null.
 */
public class ProjectData
{
}
