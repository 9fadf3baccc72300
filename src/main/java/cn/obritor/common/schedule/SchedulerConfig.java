/*
 * Registers a ThreadPoolTaskScheduler with default settings only when obritor.schedule.enable
 * equals "true"; any other value or none leaves it out.
 */
package cn.obritor.common.schedule;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Provides the scheduler that SchedulerService takes, under the same property.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(value = "obritor.schedule.enable", havingValue = "true")
public class SchedulerConfig {
    /**
     * With proxyBeanMethods false, calling this method directly builds a new scheduler rather than
     * returning the bean.
     */
    @Bean
    public ThreadPoolTaskScheduler obritorTreadPoolScheduler() {
        return new ThreadPoolTaskScheduler();
    }
}
