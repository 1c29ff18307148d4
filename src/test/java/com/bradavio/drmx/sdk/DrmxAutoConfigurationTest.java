/*
 * Checks that DrmxAutoConfiguration is registered as a Spring Boot auto-configuration and what it
 * puts in a context loaded with nothing else. On its own it supplies exactly one client, one
 * entitlement and one playback service, and a session request is refused with SecurityException.
 * When the application registers its own ContentEntitlement bean, that bean is the one the context
 * holds.
 */
package com.bradavio.drmx.sdk;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.context.annotation.ImportCandidates;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class DrmxAutoConfigurationTest {
  final ApplicationContextRunner runner=new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(DrmxAutoConfiguration.class));
  final Map<String,Object> request=Map.of("contentId","v1","drmSystem","widevine");
  @Test void registeredAndDeniesByDefault(){
    // ImportCandidates reads the auto-configuration registration list on the classpath, so this
    // fails if the class is missing from it.
    assertThat(ImportCandidates.load(AutoConfiguration.class,getClass().getClassLoader())).contains(DrmxAutoConfiguration.class.getName());
    runner.run(c->{assertThat(c).hasSingleBean(DrmxClient.class).hasSingleBean(ContentEntitlement.class).hasSingleBean(DrmxPlaybackService.class);assertThrows(SecurityException.class,()->c.getBean(DrmxPlaybackService.class).session("u1","v1",request));});
  }
  @Test void applicationEntitlementReplacesDefault(){
    // This entitlement grants any user and any video, so the entitlement check cannot be what
    // stops the session.
    ContentEntitlement own=(u,v)->Optional.of(new AuthorizedVideo("v1","vod",""));
    // Passing the entitlement reaches the client, which refuses the missing properties.
    runner.withBean(ContentEntitlement.class,()->own).run(c->{assertThat(c.getBean(ContentEntitlement.class)).isSameAs(own);assertThrows(IllegalStateException.class,()->c.getBean(DrmxPlaybackService.class).session("u1","v1",request));});
  }
}
