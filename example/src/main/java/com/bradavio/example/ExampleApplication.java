package com.bradavio.example;

import com.bradavio.drmx.sdk.AuthorizedVideo;
import com.bradavio.drmx.sdk.ContentEntitlement;
import com.bradavio.drmx.sdk.DrmxClient.PlaybackException;
import com.bradavio.drmx.sdk.DrmxPlaybackService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Does the host application's part: its own entitlement, and a command that asks for a session.
 */
@SpringBootApplication
public class ExampleApplication {
  /** Which videos each user may play. */
  static final Map<String,Map<String,AuthorizedVideo>> ENTITLED=Map.of(
    "alice",Map.of("intro",new AuthorizedVideo("intro-vod","vod","single-hdcp"),"news",new AuthorizedVideo("news-live","live","multi-tier-standard")),
    "bob",Map.of("trailer",new AuthorizedVideo("trailer-vod","vod","")));
  public static void main(String[] args){SpringApplication.run(ExampleApplication.class,args);}
  /** Replaces the library's deny-all default. */
  @Bean ContentEntitlement entitlement(){return (u,v)->Optional.ofNullable(ENTITLED.getOrDefault(u,Map.of()).get(v));}
  /** Takes web|app userId videoId requestJson and prints the session as JSON, or the refusal. */
  @Bean CommandLineRunner play(DrmxPlaybackService service){return a->{
    if(a.length!=4||!List.of("web","app").contains(a[0])){System.out.println("usage: web|app <userId> <videoId> <request JSON>");return;}
    var json=new ObjectMapper();
    try{Map<String,Object> req=json.readValue(a[3],new TypeReference<>(){});System.out.println(json.writeValueAsString(a[0].equals("app")?service.appSession(a[1],a[2],req):service.session(a[1],a[2],req)));}
    catch(PlaybackException e){System.out.println("PlaybackException: status "+e.status+", code "+e.code);}
    catch(Exception e){System.out.println(e.getClass().getSimpleName()+": "+e.getMessage());}};}
}
