/*
 * Holds the content id, type and license policy that an entitlement check approved.
 */
package com.bradavio.drmx.sdk;

public record AuthorizedVideo(String contentId, String contentType, String policy){}
