/*
 * Tests DrmxClient and DrmxPlaybackService against a mocked HttpClient, so no network is used. The
 * helpers build a mock that answers with a fixed status and body, a client with fixed site, key,
 * secret and instance values, and a service whose entitlement grants one user one video. The sent
 * and body helpers capture the single outgoing request and decode its JSON body. The tests cover
 * the request path, headers and body, web versus app sessions, payload checks and capability
 * hints, how error replies are mapped, and refusals of bad or unentitled requests.
 */
package com.bradavio.drmx.sdk;

import static com.bradavio.drmx.sdk.DrmxClient.payload;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Flow;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class DrmxPlaybackServiceTest {
  /**
   * SITE is part of the request path. REPLY is a contract version 1 reply for content v1, which
   * matches VOD, so the client accepts it.
   */
  static final String SITE="0123abcd-0000-4000-8000-00000000abcd",REPLY="{\"contractVersion\":1,\"contentId\":\"v1\"}";
  static final AuthorizedVideo VOD=new AuthorizedVideo("v1","vod","");
  /**
   * The refusal tests show that dropping drmSystem from this map makes the request invalid.
   */
  final Map<String,Object> request=Map.of("contentId","v1","drmSystem","widevine");
  /** An HttpClient mock that answers with this status and body. */
  @SuppressWarnings("unchecked") static HttpClient http(int status,String body)throws Exception{HttpResponse<InputStream> res=mock(HttpResponse.class);when(res.statusCode()).thenReturn(status);when(res.body()).thenReturn(new ByteArrayInputStream(body.getBytes()));var h=mock(HttpClient.class);when(h.<InputStream>send(any(),any())).thenReturn(res);return h;}
  /**
   * The mock is passed as the last argument, so every request goes to it. "inst" later shows up in
   * the subject.
   */
  static DrmxClient client(HttpClient h){return new DrmxClient(new ObjectMapper(),SITE,"key","secret","inst",h);}
  /**
   * Only user u1 with video id vid is entitled, and the entitlement returns VOD with id v1.
   * Requests must therefore name contentId v1.
   */
  static DrmxPlaybackService service(HttpClient h){return new DrmxPlaybackService(client(h),(u,v)->u.equals("u1")&&v.equals("vid")?Optional.of(VOD):Optional.empty());}
  /** The one request sent through the mock. */
  static HttpRequest sent(HttpClient h)throws Exception{var c=ArgumentCaptor.forClass(HttpRequest.class);verify(h).send(c.capture(),any());return c.getValue();}
  /**
   * Subscribes to the request's body publisher with unbounded demand and copies each buffer's
   * remaining bytes. It then parses the collected bytes as a JSON map.
   */
  static Map<?,?> body(HttpRequest r)throws Exception{var out=new ByteArrayOutputStream();r.bodyPublisher().orElseThrow().subscribe(new Flow.Subscriber<ByteBuffer>(){public void onSubscribe(Flow.Subscription s){s.request(Long.MAX_VALUE);}public void onNext(ByteBuffer b){out.write(b.array(),b.position(),b.remaining());}public void onError(Throwable t){}public void onComplete(){}});return new ObjectMapper().readValue(out.toByteArray(),Map.class);}
  /** The platformCapabilities that payload sends. */
  static Map<?,?> hints(String drm,Map<String,Object> caps){return (Map<?,?>)payload(VOD,"s",drm,false,caps).get("platformCapabilities");}

  @Test void webSession()throws Exception{
    var h=http(200,REPLY);
    assertEquals(Map.of("contractVersion",1,"contentId","v1"),service(h).session("u1","vid",request));
    var r=sent(h);var b=body(r);
    assertEquals("POST /api/v1/playback/environments/"+SITE+"/sessions",r.method()+" "+r.uri().getPath());
    assertEquals(List.of("key","secret"),List.of(r.headers().firstValue("X-DRMX-Client-Id").get(),r.headers().firstValue("X-DRMX-Client-Secret").get()));
    // The subject is java:<instance>:<user>, so "inst" and "u1" give java:inst:u1.
    assertEquals("java:inst:u1",b.get("subject"));assertEquals(false,b.get("deviceSdk"));
  }
  @Test void appSession()throws Exception{
    var h=http(200,REPLY);service(h).appSession("u1","vid",request);assertEquals(true,body(sent(h)).get("deviceSdk"));
    // A 403 reply with code device_sdk_plan_required keeps its status and code. A 403 with any
    // other code becomes 502, as errorReplies shows.
    var e=assertThrows(DrmxClient.PlaybackException.class,()->service(http(403,"{\"code\":\"device_sdk_plan_required\"}")).appSession("u1","vid",request));
    assertEquals(403,e.status);assertEquals("device_sdk_plan_required",e.code);
  }
  @Test void payloadRules(){
    // Each of these is refused: a blank id, a 201-character id, content type clip, and policy
    // template custom.
    for(var v:List.of(new AuthorizedVideo(" ","vod",""),new AuthorizedVideo("x".repeat(201),"vod",""),new AuthorizedVideo("v1","clip",""),new AuthorizedVideo("v1","vod","custom")))assertThrows(IllegalArgumentException.class,()->payload(v,"s","widevine"));
    assertThrows(IllegalArgumentException.class,()->payload(VOD," ","widevine"));assertThrows(IllegalArgumentException.class,()->payload(VOD,"s","clearkey"));
    assertEquals("web",hints("widevine",Map.of("clientPlatform","amiga")).get("clientPlatform"));
    // maximumHeight is clamped, with 8000 becoming 4320 and 100 becoming 144. When it is absent it
    // defaults to 1080.
    assertEquals(List.of(4320,144,1080),List.of(hints("widevine",Map.of("maximumHeight",8000)).get("maximumHeight"),hints("widevine",Map.of("maximumHeight",100)).get("maximumHeight"),hints("widevine",Map.of()).get("maximumHeight")));
    assertEquals(List.of("hls"),hints("fairplay",Map.of()).get("manifestTypes"));assertEquals(List.of("dash"),hints("playready",Map.of()).get("manifestTypes"));
    var h=hints("widevine",Map.of("secureDecoder",true,"widevineSecurityLevel","L1"));assertEquals(List.of(true,"L1"),List.of(h.get("secureDecoder"),h.get("widevineSecurityLevel")));
    // An L4 security level is dropped from the hints instead of being sent.
    assertFalse(hints("widevine",Map.of("widevineSecurityLevel","L4")).containsKey("widevineSecurityLevel"));
    // An empty template leaves licensePolicyTemplate out of the payload altogether.
    assertEquals("single-hdcp",payload(new AuthorizedVideo("v1","vod","single-hdcp"),"s","widevine").get("licensePolicyTemplate"));assertFalse(payload(VOD,"s","widevine").containsKey("licensePolicyTemplate"));
  }
  @Test void errorReplies()throws Exception{
    // 429 keeps its status. A 403 with another code, a non-JSON 403, and a 500 all become 502.
    // Every case uses the code playback_session_unavailable.
    for(var c:new Object[][]{{429,"{}",429},{403,"{\"code\":\"other\"}",502},{403,"<html>",502},{500,"{}",502}}){var e=assertThrows(DrmxClient.PlaybackException.class,()->client(http((int)c[0],(String)c[1])).session(VOD,"u1","widevine"));assertEquals(c[2],e.status);assertEquals("playback_session_unavailable",e.code);}
    // A 200 reply is still rejected if it has the wrong contract version, the wrong content id, or
    // this long non-JSON body.
    for(var b:new String[]{"{\"contractVersion\":2,\"contentId\":\"v1\"}","{\"contractVersion\":1,\"contentId\":\"v2\"}","x".repeat(262145)})assertThrows(IllegalStateException.class,()->client(http(200,b)).session(VOD,"u1","widevine"));
    var h=http(200,REPLY);
    assertThrows(IllegalStateException.class,()->new DrmxClient(new ObjectMapper(),SITE,"key"," ","inst",h).session(VOD,"u1","widevine"));
    assertThrows(IllegalStateException.class,()->new DrmxClient(new ObjectMapper(),"not-a-site","key","secret","inst",h).session(VOD,"u1","widevine"));
    // A blank secret or a malformed site is refused before anything is sent, so the mock is never
    // called.
    verifyNoInteractions(h);
  }
  @Test void refusesBadRequests()throws Exception{
    var s=service(http(200,REPLY));
    // A playbackMode of download and a missing drmSystem are argument errors. An entitlement
    // failure is a SecurityException instead.
    for(var r:List.<Map<String,Object>>of(Map.of("contentId","v1","drmSystem","widevine","playbackMode","download"),Map.of("contentId","v1")))assertThrows(IllegalArgumentException.class,()->s.session("u1","vid",r));
    assertThrows(SecurityException.class,()->s.session(" ","vid",request));assertThrows(SecurityException.class,()->s.session("u2","vid",request));
    // A contentId of v2, or a contentType of live, disagrees with the entitled vod video v1, so
    // both are refused.
    for(var r:List.<Map<String,Object>>of(Map.of("contentId","v2","drmSystem","widevine"),Map.of("contentId","v1","contentType","live","drmSystem","widevine")))assertThrows(SecurityException.class,()->s.session("u1","vid",r));
  }
}
