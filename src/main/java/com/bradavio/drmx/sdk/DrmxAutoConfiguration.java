/*
 * Registers the default playback client, entitlement check and playback service, each only when
 * the application defines none of its own; the service is built from the other two.
 */
package com.bradavio.drmx.sdk;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

@AutoConfiguration
public class DrmxAutoConfiguration {
  /**
   * A missing property becomes an empty string, which DrmxClient.session rejects with
   * IllegalStateException.
   */
  @Bean @ConditionalOnMissingBean DrmxClient drmxClient(Environment e){return new DrmxClient(new ObjectMapper(),e.getProperty("drmx.site-id",""),e.getProperty("drmx.site-key",""),e.getProperty("drmx.access-key",""),e.getProperty("drmx.instance-id",""));}
  /**
   * This default denies every request, so playback fails with SecurityException until the
   * application supplies its own entitlement.
   */
  @Bean @ConditionalOnMissingBean ContentEntitlement drmxEntitlement(){return (u,v)->Optional.empty();}
  @Bean @ConditionalOnMissingBean DrmxPlaybackService drmxPlaybackService(DrmxClient c,ContentEntitlement e){return new DrmxPlaybackService(c,e);}
}
