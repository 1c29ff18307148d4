/*
 * Lets playback sessions through only after an entitlement check, then requests one from
 * DrmxClient. session and appSession share one private path that differs only in the deviceSdk
 * flag.
 */
package com.bradavio.drmx.sdk;

import java.util.Map;
import java.util.Objects;

public final class DrmxPlaybackService {
  private final DrmxClient client; private final ContentEntitlement entitlement; public DrmxPlaybackService(DrmxClient c,ContentEntitlement e){client=Objects.requireNonNull(c);entitlement=Objects.requireNonNull(e);}
  public Map<String,Object> session(String userId,String videoId,Map<String,Object> request) throws Exception{return session(userId,videoId,request,false);}
  public Map<String,Object> appSession(String userId,String videoId,Map<String,Object> request) throws Exception{return session(userId,videoId,request,true);}
  /**
   * Checks run in order. playbackMode (default streaming) must be streaming. The user must be
   * non-blank and entitled. The request's contentId and contentType (default vod) must equal the
   * approved ones, so a granted videoId cannot unlock other content. drmSystem must be a string. A
   * platformCapabilities value that is not a map is sent as empty.
   */
  private Map<String,Object> session(String userId,String videoId,Map<String,Object> request,boolean deviceSdk)throws Exception{if(!"streaming".equals(request.getOrDefault("playbackMode","streaming")))throw new IllegalArgumentException("Streaming endpoint required");if(userId==null||userId.isBlank())throw new SecurityException("Authentication required");var v=entitlement.authorize(userId,videoId).orElseThrow(()->new SecurityException("Playback not authorized"));if(!v.contentId().equals(request.get("contentId"))||!v.contentType().equals(request.getOrDefault("contentType","vod")))throw new SecurityException("Playback not authorized");if(!(request.get("drmSystem") instanceof String drm))throw new IllegalArgumentException("DRM system required");return client.session(v,userId,drm,deviceSdk,request.get("platformCapabilities") instanceof Map<?,?> m?(Map<String,Object>)m:Map.of());}
}
