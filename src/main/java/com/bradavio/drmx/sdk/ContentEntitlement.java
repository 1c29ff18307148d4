/*
 * Decides whether a user may play a video: it returns the approved details, or empty to deny.
 */
package com.bradavio.drmx.sdk;

import java.util.Optional;

@FunctionalInterface
public interface ContentEntitlement {
  Optional<AuthorizedVideo> authorize(String userId,String videoId);
}
