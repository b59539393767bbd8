/*
 * Registers Camel-specific class processors with the JRebel integration when the plugin
 * initialises, and tells JRebel whether the application contains Camel at all. preinit maps Camel,
 * Jetty and Spring class names to processor instances. Where a class exists under different
 * packages, one processor is registered for all candidate names. The JMS-related processors and
 * the JMX system property apply only when the rebel.enable_test_hacks configuration flag is on,
 * and the remaining methods supply the plugin's identity and description.
 */
package org.zeroturnaround.jrebel.camel;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.camel.cbp.AbstractPollingMessageListenerContainerCBP;
import org.zeroturnaround.jrebel.camel.cbp.ActiveMQMessageConsumerCBP;
import org.zeroturnaround.jrebel.camel.cbp.BeanComponentCBP;
import org.zeroturnaround.jrebel.camel.cbp.BeanInfoCBP;
import org.zeroturnaround.jrebel.camel.cbp.BridgePropertyPlaceholderConfigurerCBP;
import org.zeroturnaround.jrebel.camel.cbp.DefaultCamelContextCBP;
import org.zeroturnaround.jrebel.camel.cbp.DefaultMessageListenerContainerCBP;
import org.zeroturnaround.jrebel.camel.cbp.DefaultShutdownStrategyCBP;
import org.zeroturnaround.jrebel.camel.cbp.LRUCacheFactoryCBP;
import org.zeroturnaround.jrebel.camel.cbp.ObjectHelperCBP;
import org.zeroturnaround.jrebel.camel.cbp.ProcessorEndpointCBP;
import org.zeroturnaround.jrebel.camel.cbp.ResourceHelperCBP;
import org.zeroturnaround.jrebel.camel.cbp.RouteBuilderCBP;
import org.zeroturnaround.jrebel.camel.cbp.RouteDefinitionCBP;
import org.zeroturnaround.jrebel.camel.cbp.WebsocketComponentCBP;
import org.zeroturnaround.jrebel.camel.cbp.XsltEndpointCBP;
import org.zeroturnaround.jrebel.camel.cbp.XsltSaxonEndpointCBP;
import org.zeroturnaround.jrebel.camel.cbp.consumers.CamelPostProcessorHelperCBP;
import org.zeroturnaround.jrebel.camel.cbp.consumers.SedaConsumerCBP;
import org.zeroturnaround.jrebel.camel.cbp.consumers.SubscribeMethodProcessorCBP;
import org.zeroturnaround.jrebel.camel.cbp.jetty.ServletHandlerCBP;

/**
 * Plugin for Camel that supports making routes and their implementation classes reloadable.
 */
public class CamelPlugin implements Plugin {
    /**
     * Used as the logger name by the other classes here.
     */
    public static final String PRODUCT_PREFIX = "Camel";
    private static final String JMX_DISABLED_PROPERTY = "org.apache.camel.jmx.disabled";

    /**
     * Read once when the class is initialised; it is public, so other classes can branch on the
     * same flag.
     */
    public static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

    public void preinit() {
        // The plugin's own class loader is passed as the first argument of every registration
        // below.
        ClassLoader cl = getClass().getClassLoader();
        Integration integration = IntegrationFactory.getInstance();
        // A string array registers one processor for several class names, so whichever of these
        // context classes the loaded Camel version defines gets processed.
        integration.addIntegrationProcessor(cl,
            new String[] {
              "org.apache.camel.impl.DefaultCamelContext",
              "org.apache.camel.impl.AbstractCamelContext",
              "org.apache.camel.impl.engine.AbstractCamelContext"
            },
            new DefaultCamelContextCBP());
        integration.addIntegrationProcessor(cl, "org.apache.camel.builder.RouteBuilder", new RouteBuilderCBP());
        integration.addIntegrationProcessor(cl, "org.apache.camel.component.websocket.WebsocketComponent", new WebsocketComponentCBP());
        integration.addIntegrationProcessor(cl, "org.apache.camel.component.bean.BeanInfo", new BeanInfoCBP());
        // The paired names cover the impl and impl.engine packages; the same pattern is used for
        // the support-package alternatives further down.
        integration.addIntegrationProcessor(cl, new String[] {
            "org.apache.camel.impl.CamelPostProcessorHelper",
            "org.apache.camel.impl.engine.CamelPostProcessorHelper"},
            new CamelPostProcessorHelperCBP());
        integration.addIntegrationProcessor(cl, "org.apache.camel.component.seda.SedaConsumer", new SedaConsumerCBP());
        integration.addIntegrationProcessor(cl, "org.apache.camel.component.bean.BeanComponent", new BeanComponentCBP());
        integration.addIntegrationProcessor(cl, "org.apache.camel.util.ObjectHelper", new ObjectHelperCBP());
        integration.addIntegrationProcessor(cl, new String[] {
            "org.apache.camel.util.ResourceHelper",
            "org.apache.camel.support.ResourceHelper"},
            new ResourceHelperCBP());
        integration.addIntegrationProcessor(cl, "org.apache.camel.component.xslt.XsltEndpoint", new XsltEndpointCBP());
        integration.addIntegrationProcessor(cl, "org.apache.camel.component.xslt.saxon.XsltSaxonEndpoint", new XsltSaxonEndpointCBP());
        // Jetty's servlet handler is registered too, although it lives outside the Camel packages.
        integration.addIntegrationProcessor(cl, "org.eclipse.jetty.servlet.ServletHandler", new ServletHandlerCBP());
        integration.addIntegrationProcessor(cl, "org.apache.camel.util.LRUCacheFactory", new LRUCacheFactoryCBP());
        integration.addIntegrationProcessor(cl, new String[] {
            "org.apache.camel.impl.SubscribeMethodProcessor",
            "org.apache.camel.impl.engine.SubscribeMethodProcessor"},
            new SubscribeMethodProcessorCBP());
        integration.addIntegrationProcessor(cl, new String[] {
            "org.apache.camel.impl.ProcessorEndpoint",
            "org.apache.camel.support.ProcessorEndpoint"},
            new ProcessorEndpointCBP());
        // Only the impl package name is registered for the shutdown strategy, unlike the context
        // classes above.
        integration.addIntegrationProcessor(cl, "org.apache.camel.impl.DefaultShutdownStrategy", new DefaultShutdownStrategyCBP());
        integration.addIntegrationProcessor(cl, "org.apache.camel.model.RouteDefinition", new RouteDefinitionCBP());
        integration.addIntegrationProcessor(
                cl, "org.apache.camel.spring.spi.BridgePropertyPlaceholderConfigurer",
                new BridgePropertyPlaceholderConfigurerCBP());
        // Test-only processors for Spring JMS listener containers and the ActiveMQ consumer.
        if (TEST_MODE) {
            // Set only when absent, so a value supplied on the command line is kept.
            if (System.getProperty(JMX_DISABLED_PROPERTY) == null) {
                System.setProperty(JMX_DISABLED_PROPERTY, "true");
            }
            integration.addIntegrationProcessor(
                    cl, "org.springframework.jms.listener.AbstractPollingMessageListenerContainer",
                    new AbstractPollingMessageListenerContainerCBP());
            integration.addIntegrationProcessor(cl, "org.apache.activemq.ActiveMQMessageConsumer", new ActiveMQMessageConsumerCBP());
            integration.addIntegrationProcessor(
                    cl, "org.springframework.jms.listener.DefaultMessageListenerContainer",
                    new DefaultMessageListenerContainerCBP());
        }
    }

    /**
     * Requires both core Camel classes plus at least one of SubUnitOfWork or
     * engine.AbstractCamelContext. For example, a class path with CamelContext and
     * RoutesDefinition but neither of the other two yields false.
     */
    public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
        return crs.getClassResource("org.apache.camel.CamelContext") != null
                && crs.getClassResource("org.apache.camel.model.RoutesDefinition") != null
                && (crs.getClassResource("org.apache.camel.spi.SubUnitOfWork") != null
                   || crs.getClassResource("org.apache.camel.impl.engine.AbstractCamelContext") != null);
    }

    /**
     * A fixed identifier, separate from the human-readable name below.
     */
    public String getId() {
        return "camel_plugin";
    }

    public String getName() {
        return "Camel plugin";
    }

    public String getDescription() {
        // Returned as an HTML list item fragment rather than as plain text.
        return "<li>Updates a CamelContext when one or more of its associated RouteBuilder classes are changed.</li>";
    }

    public String getAuthor() {
        // No author or website is supplied; both getters return null.
        return null;
    }

    public String getWebsite() {
        return null;
    }

}
