/*
 * Configures Spring MVC's HTTP message conversion. The constructor receives the bound Jackson
 * properties and logs the configured time zone when one is set. configureMessageConverters then
 * registers a plain-text converter followed by a Jackson converter built from ObjectMapperFactory,
 * so REST responses such as UserStoreController's are serialized with that mapper.
 */
package com.peldeza.restv1;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldeza.startupconfig.ObjectMapperFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.jackson.JacksonProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.format.FormatterRegistry;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@EnableConfigurationProperties(JacksonProperties.class)
@Configuration
public class WebConfiguration extends WebMvcConfigurerAdapter {
    private static final Logger log = LoggerFactory.getLogger(WebConfiguration.class);
    /**
     * Static, so the class holds the properties passed to the most recently constructed instance.
     */
    private static JacksonProperties jacksonProperties;

    @Autowired
    public WebConfiguration(JacksonProperties jacksonProperties) {
        WebConfiguration.jacksonProperties = jacksonProperties;
        // The time zone is optional in the properties, so it is null-checked before getDisplayName
        // is called.
        if (jacksonProperties.getTimeZone() !=null) {
            log.info("creating WebConfiguration with timezone {}",jacksonProperties.getTimeZone().getDisplayName());
        }else{
            log.info("creating WebConfiguration");
        }
    }

    /**
     * Adds a String converter and a Jackson converter that uses the shared ObjectMapper setup.
     * @param converters list the converters are added to
     */
    @Override
    public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
        log.info("Configuring jackson ObjectMapper");
        MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
        ObjectMapper objectMapper = ObjectMapperFactory.createObjectMapper();

        converter.setObjectMapper(objectMapper);
        StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter();
        // Order matters here. The String converter is consulted first, so handlers returning a
        // String are written as raw text instead of as a JSON string literal. Because this list is
        // filled here, Spring skips registering its default converters.
        converters.add(stringHttpMessageConverter);
        converters.add(converter);
        super.configureMessageConverters(converters);
    }
    @Override
    public void addFormatters(FormatterRegistry registry) {

    }
}
