/*
 * Builds a playback-session request for an authorized video and sends it to a remote playback API.
 * payload checks the video, subject, DRM system and optional client capabilities, then assembles
 * the JSON request map. session checks the client settings, posts that map with the client id and
 * secret in headers, and reads a response of at most 256 KiB. A non-200 status becomes a
 * PlaybackException; a 200 body is accepted only if its contractVersion is 1 and its contentId
 * matches the request.
 */
package com.bradavio.drmx.sdk;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DrmxClient {
  /**
   * All settings are fixed at construction and shared by every call; session refuses to send
   * unless all four strings are non-blank and site is exactly 36 hex digits or hyphens.
   */
  private final ObjectMapper json; private final String site,key,secret,instance; private final HttpClient http;
  /**
   * session only creates this with status 403, 429 or 502; code is a machine-readable reason and
   * also serves as the exception message.
   */
  public static final class PlaybackException extends RuntimeException { public final int status; public final String code; public PlaybackException(int status,String code){super(code);this.status=status;this.code=code;}}
  /**
   * Redirects are never followed, so a redirect status reaches session as a non-200 response and
   * becomes a 502 PlaybackException.
   */
  public DrmxClient(ObjectMapper json,String site,String key,String secret,String instance){this(json,site,key,secret,instance,HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NEVER).build());}
  /**
   * Package-private so an HttpClient can be injected, for example a stub in tests.
   */
  DrmxClient(ObjectMapper json,String site,String key,String secret,String instance,HttpClient http){this.json=json;this.site=site;this.key=key;this.secret=secret;this.instance=instance;this.http=http;}
  /**
   * With no capabilities, payload falls back to the web platform and a maximum height of 1080.
   */
  public Map<String,Object> session(AuthorizedVideo v,String user,String drm) throws Exception{return session(v,user,drm,false,Map.of());}
  // The response body is capped at 256 KiB; reading one extra byte detects an oversized body.
  public Map<String,Object> session(AuthorizedVideo v,String user,String drm,boolean deviceSdk,Map<String,Object> caps)throws Exception{if(site.isBlank()||key.isBlank()||secret.isBlank()||instance.isBlank()||!site.matches("[a-fA-F0-9-]{36}"))throw new IllegalStateException();var body=payload(v,"java:"+instance+":"+user,drm,deviceSdk,caps);var req=HttpRequest.newBuilder(URI.create("https://api6.drm-x.com/api/v1/playback/environments/"+site+"/sessions")).timeout(Duration.ofSeconds(12)).header("Content-Type","application/json").header("X-DRMX-Client-Id",key).header("X-DRMX-Client-Secret",secret).POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body))).build();var res=http.send(req,HttpResponse.BodyHandlers.ofInputStream());try(InputStream stream=res.body()){var b=stream.readNBytes(262145);if(b.length>262144)throw new IllegalStateException();if(res.statusCode()!=200){if(res.statusCode()==403)try{if("device_sdk_plan_required".equals(json.readTree(b).path("code").asText()))throw new PlaybackException(403,"device_sdk_plan_required");}catch(com.fasterxml.jackson.core.JsonProcessingException notJson){}throw new PlaybackException(res.statusCode()==429?429:502,"playback_session_unavailable");}Map<String,Object> out=json.readValue(b,new TypeReference<Map<String,Object>>(){});if(!Objects.equals(out.get("contractVersion"),1)||!Objects.equals(out.get("contentId"),v.contentId()))throw new IllegalStateException();return out;}}
  /**
   * Same defaults as the short session overload: no device SDK flag and empty capabilities.
   */
  public static Map<String,Object> payload(AuthorizedVideo v,String subject,String drm){return payload(v,subject,drm,false,Map.of());}
  /**
   * Throws IllegalArgumentException when contentId is null, blank or over 200 chars, or when
   * subject, content type, DRM or policy is not allowed. An empty policy is valid but leaves out
   * licensePolicyTemplate. Any non-Integer maximumHeight gives 1080; integers are clamped, so 100
   * becomes 144 and 8000 becomes 4320. The capabilities map is copied into a HashMap because
   * Map.of cannot be changed. Only then are secureDecoder and an L1–L3 security level added.
   */
  public static Map<String,Object> payload(AuthorizedVideo v,String subject,String drm,boolean deviceSdk,Map<String,Object> caps){if(v==null||v.contentId()==null||v.contentId().isBlank()||v.contentId().length()>200||subject==null||subject.isBlank()||!List.of("vod","live").contains(v.contentType())||!List.of("widevine","playready","fairplay","wiseplay").contains(drm)||!List.of("","single-software","single-hdcp","single-hardware","multi-tier-standard").contains(v.policy()))throw new IllegalArgumentException();caps=caps==null?Map.of():caps;String platform=caps.get("clientPlatform") instanceof String requested&&List.of("web","android","android-tv","fire-tv","ios","ipados","tvos","harmonyos","windows","xbox").contains(requested)?requested:"web";int maxHeight=caps.get("maximumHeight") instanceof Integer height?Math.max(144,Math.min(4320,height)):1080;var p=new HashMap<String,Object>();p.put("deviceSdk",deviceSdk);p.put("contentId",v.contentId());p.put("contentType",v.contentType());p.put("drmSystem",drm);p.put("subject",subject);p.put("playbackMode","streaming");p.put("useEnvironmentDefaults",true);p.put("applicationId","java-universal-player");p.put("platformCapabilities",Map.of("clientPlatform",platform,"drmSystems",List.of(drm),"manifestTypes",List.of(drm.equals("fairplay")?"hls":"dash"),"maximumHeight",maxHeight,"persistentState",false,"sdkVersion","1.2.0-preview.13"));var hints=new HashMap<String,Object>((Map<String,Object>)p.get("platformCapabilities"));if(caps.get("secureDecoder") instanceof Boolean value)hints.put("secureDecoder",value);if(caps.get("widevineSecurityLevel") instanceof String level&&List.of("L1","L2","L3").contains(level))hints.put("widevineSecurityLevel",level);p.put("platformCapabilities",hints);if(!v.policy().isBlank())p.put("licensePolicyTemplate",v.policy());return p;}
}
