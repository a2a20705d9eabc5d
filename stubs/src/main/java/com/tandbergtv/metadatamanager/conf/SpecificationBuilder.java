/*
 * Stand-in for the host library's specification builder: only its class is used, to name a
 * logger.
 */
package com.tandbergtv.metadatamanager.conf;

public class SpecificationBuilder {
}
