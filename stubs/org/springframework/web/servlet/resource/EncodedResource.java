/*
 * Stand-in: the interface that earlier Spring MVC lines had in this package, which the Spring
 * line of this build (5.1) no longer has. It is written from the callers in this project
 * (ResourceViewResolver, HttpResources.HttpResource): a resource, that knows the encoding of its
 * content.
 */
package org.springframework.web.servlet.resource;

import org.springframework.core.io.Resource;

/**
 * A {@link Resource}, whose whole content is encoded, e.g. with gzip.
 */
public interface EncodedResource extends Resource
{
	/**
	 * @return the content encoding, e.g. "gzip", or null for content that is not encoded
	 */
	String getContentEncoding();
}
