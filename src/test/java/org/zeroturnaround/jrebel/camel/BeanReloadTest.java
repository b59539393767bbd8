/*
 * Checks that reloading bean classes reaches running Camel routes: processor endpoints backed by
 * registry beans, BeanInfo and the bean component's cache, and @Consume subscriptions. Each test
 * compiles small classes at run time through Sources, starts a context with one route via start,
 * then recompiles and either polls with Sources.eventually or forces a reload with ReloaderUtil.
 * start fills the context and template fields, and stop closes that context after every test. Some
 * tests also reach private Camel state by reflection, or use the JrMethodProcessor and
 * JrProcessorHelper types that the patched Camel classes are expected to carry.
 */
package org.zeroturnaround.jrebel.camel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.camel.AsyncCallback;
import org.apache.camel.AsyncProcessor;
import org.apache.camel.CamelContext;
import org.apache.camel.Consume;
import org.apache.camel.Endpoint;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.Predicate;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.bean.BeanComponent;
import org.apache.camel.component.bean.BeanInfo;
import org.apache.camel.component.bean.ParameterMappingStrategyHelper;
import org.apache.camel.component.seda.SedaConsumer;
import org.apache.camel.component.seda.SedaEndpoint;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.engine.SubscribeMethodProcessor;
import org.apache.camel.spi.CamelBeanPostProcessor;
import org.apache.camel.spring.SpringCamelContext;
import org.apache.camel.support.AsyncProcessorConverterHelper;
import org.apache.camel.support.AsyncProcessorSupport;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

/** Jobs 5, 6 and 8: beans of processor endpoints, BeanInfo and @Consume subscriptions. */
public class BeanReloadTest {
    public static final List<String> RECEIVED = new CopyOnWriteArrayList<>();

    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own temporary class
     * directory.
     */
    private final Sources sources;
    /**
     * Null until start runs; it stays null in tests that never call start, which is why stop
     * checks for it.
     */
    private CamelContext context;
    private ProducerTemplate template;

    public BeanReloadTest() throws Exception {
        sources = new Sources();
    }

    private Class<?> bean(String name, String body) throws Exception {
        sources.compile(name, "import org.apache.camel.*; public class " + name + " { " + body + " }");
        return sources.load(name);
    }

    /**
     * Routes are added before the context starts, and the template is created only after start.
     */
    private void start(CamelContext camel, String from, String to) throws Exception {
        context = camel;
        context.addRoutes(new RouteBuilder() {
            public void configure() {
                from(from).to(to);
            }
        });
        context.start();
        template = context.createProducerTemplate();
    }

    @After
    public void stop() {
        if (context != null) {
            context.stop();
        }
    }

    @Test
    public void processorEndpointIsRebuiltWhenItsBeanChangesClass() throws Exception {
        // Spring creates the bean from this class when refresh runs; hi answers the same text
        // whatever body it gets.
        Class<?> first = bean("First", "public String hi(String s) { return \"first 1\"; }");
        GenericApplicationContext spring = new GenericApplicationContext();
        // Camel 3.8 looks a scheme it has no component for up in the registry under the normalized URI
        spring.registerBean("someBean://x", first);
        spring.refresh();
        start(new SpringCamelContext(spring), "direct:in", "someBean:x");
        assertEquals("first 1", template.requestBody("direct:in", "", String.class));
        // Kept to compare identity once the bean's class changes.
        Endpoint endpoint = context.hasEndpoint("someBean:x");

        bean("First", "public String hi(String s) { return \"first 2\"; }");
        // Same class with a new body: the route must answer "first 2" while the endpoint object
        // stays the same.
        assertTrue(Sources.eventually(() -> "first 2".equals(template.requestBody("direct:in", "", String.class))));
        assertSame("same class, same endpoint", endpoint, context.hasEndpoint("someBean:x"));

        // Replaces the definition under the same name with a bean of another class. First is then
        // recompiled as well, and after that the route must answer "second" through a new endpoint
        // object.
        spring.registerBean("someBean://x", bean("Second", "public String hi(String s) { return \"second\"; }"));
        bean("First", "public String hi(String s) { return \"first 3\"; }");
        assertTrue(Sources.eventually(() -> "second".equals(template.requestBody("direct:in", "", String.class))));
        assertNotSame(endpoint, context.hasEndpoint("someBean:x"));
    }

    @Test
    public void beanInfoTakesReloadedAnnotationsAndComponentDropsItsCache() throws Exception {
        // Both methods take one String, so which one Camel calls is settled by the @Handler
        // annotation alone: first on a, then moved to b.
        String methods = "public String a(String s) { return \"a\"; } public String b(String s) { return \"b\"; }";
        Class<?> greeter = bean("Greeter", "@Handler " + methods);
        DefaultCamelContext camel = new DefaultCamelContext();
        // The instance is bound directly, so "bean:greeter" resolves to it without Spring.
        camel.getRegistry().bind("greeter", greeter.getDeclaredConstructor().newInstance());
        start(camel, "direct:in", "bean:greeter");
        assertEquals("a", template.requestBody("direct:in", "", String.class));
        // beanInfoCache is a private field of BeanComponent and can only be read by reflection.
        Field cacheField = BeanComponent.class.getDeclaredField("beanInfoCache");
        cacheField.setAccessible(true);
        Map<?, ?> cache = (Map<?, ?>) cacheField.get(context.getComponent("bean"));
        // Needs the first request to have filled the cache; next() throws NoSuchElementException
        // on an empty map.
        Object cached = cache.values().iterator().next();
        Method a = greeter.getMethod("a", String.class);
        // A BeanInfo built for the single method a, to check that reloading the class does not
        // widen it to the newly annotated b.
        BeanInfo explicit = new BeanInfo(context, a, ParameterMappingStrategyHelper.createParameterMappingStrategy(context), context.getComponent("bean", BeanComponent.class));

        bean("Greeter", methods.replace("public String b", "@Handler public String b"));
        // Reloads the class synchronously, so the asserts below need no polling.
        ReloaderUtil.checkAndReload(Set.of(greeter));
        assertEquals("b", template.requestBody("direct:in", "", String.class));
        // Method.equals compares declaring class, name and signature; the Class object is the same
        // one after reload, so a still equals the stored method.
        assertEquals("one explicit method stays one", List.of(a), List.of(explicit.getMethods().get(0).getMethod()));
        assertEquals(1, explicit.getMethods().size());
        // A request to a new endpoint URI makes the component run again after the reload, before
        // the test checks that the old cached BeanInfo is gone.
        template.requestBody("bean:greeter?method=a", "");
        assertFalse("the cache was cleared", cache.containsValue(cached));
    }

    @Test
    public void consumeSubscriptionsReplaceTheirOldProcessors() throws Exception {
        // %s is filled with the subscriber's tag, so each class adds "tag:" plus the body it
        // receives to RECEIVED.
        String consume = "@Consume(\"seda:in\") public void on(String s) { "
                + BeanReloadTest.class.getName() + ".RECEIVED.add(\"%s:\" + s); }";
        Class<?> sub = bean("Sub", String.format(consume, "sub"));
        Class<?> other = bean("Other", String.format(consume, "other"));
        // This route is never used; it only gives a started context and a template.
        start(new DefaultCamelContext(), "direct:unused", "log:unused");
        CamelBeanPostProcessor post = context.adapt(org.apache.camel.ExtendedCamelContext.class).getBeanPostProcessor();
        // Two instances of Sub under the same bean name both subscribe to seda:in; the second must
        // replace the first's method processor rather than add to it.
        post.postProcessBeforeInitialization(sub.getDeclaredConstructor().newInstance(), "sub");
        post.postProcessBeforeInitialization(sub.getDeclaredConstructor().newInstance(), "sub");
        // Takes the one SubscribeMethodProcessor service that the subscriptions created. At run
        // time it must implement JrMethodProcessor, or the cast fails with ClassCastException.
        JrMethodProcessor processor = (JrMethodProcessor) (Object) context.hasServices(SubscribeMethodProcessor.class).iterator().next();
        assertEquals("the second subscription replaced the first", 1, processor.jrGetMethods().size());

        // A bean of another class under another name still leaves one method, and the message
        // below shows it is Other's.
        post.postProcessBeforeInitialization(other.getDeclaredConstructor().newInstance(), "other");
        assertEquals(1, processor.jrGetMethods().size());
        template.sendBody("seda:in", "x");
        // Equality with a one-element list also proves that no "sub:" entry arrived; the poll
        // waits for the seda consumer thread.
        assertTrue(Sources.eventually(() -> RECEIVED.equals(List.of("other:x"))));
    }

    @Test
    public void processorHelperTellsInvalidAndDuplicateProcessors() throws Exception {
        // Traced below: a processor never registered counts as valid and is never a duplicate, not
        // even of itself. Object.toString on target is valid, while String.trim on a plain Object
        // is not. Two distinct processors for the same target instance and method are duplicates.
        // A processor is not a duplicate of itself, nor of one on another target.
        Object target = new Object();
        Method toString = Object.class.getMethod("toString");
        Processor unregistered = processor();
        Processor first = registered(target, toString);
        Processor same = registered(target, toString);
        Processor otherTarget = registered(new Object(), toString);
        Processor gone = registered(target, String.class.getMethod("trim"));

        assertTrue(JrProcessorHelper.isValid(unregistered));
        assertFalse(JrProcessorHelper.areDuplicates(unregistered, unregistered));
        assertTrue(JrProcessorHelper.isValid(first));
        assertFalse(JrProcessorHelper.isValid(gone));
        assertTrue(JrProcessorHelper.areDuplicates(first, same));
        assertFalse(JrProcessorHelper.areDuplicates(first, first));
        assertFalse(JrProcessorHelper.areDuplicates(first, otherTarget));
        assertFalse(JrProcessorHelper.areDuplicates(first, unregistered));
    }

    /**
     * Its one consumer URI is written with three slashes, while the pruning test uses single-slash
     * URIs.
     */
    public static class ServletBean {
        @Consume("servlet:///hello")
        public void hello(String s) {
        }
    }

    @Test
    public void obsoleteProcessorsArePrunedOnlyBeyondTheBeansConsumers() throws Exception {
        // "servlet:/hello" must be taken as this bean's consumer, so its processor stays (1 left);
        // "servlet:/other" is not, so the processor whose method the bean lacks is removed (0
        // left).
        assertEquals("servlet URIs match with single slashes", 1, processorsLeftAfterPruning("servlet:/hello"));
        assertEquals(0, processorsLeftAfterPruning("servlet:/other"));
    }

    /** One processor, for a method the bean lacks, pruned against an endpoint with the given URI. */
    private static int processorsLeftAfterPruning(String endpointUri) throws Exception {
        // The helper edits these maps through the fake subscriber, so the size of methods
        // afterwards is the result.
        Map<Processor, BeanInfo> infos = new HashMap<>();
        Map<AsyncProcessor, Predicate> methods = new HashMap<>();
        AsyncProcessor old = AsyncProcessorConverterHelper.convert(processor());
        CamelContext camel = new DefaultCamelContext();
        infos.put(old, new BeanInfo(camel, BeanReloadTest.class.getMethod("stop"),
                ParameterMappingStrategyHelper.createParameterMappingStrategy(camel), camel.getComponent("bean", BeanComponent.class)));
        // A predicate that accepts every exchange.
        methods.put(old, exchange -> true);
        class Subscriber extends AsyncProcessorSupport implements JrMethodProcessor {
            public boolean process(Exchange exchange, AsyncCallback callback) {
                return true;
            }

            public Map<Processor, BeanInfo> jrGetProcessorInfo() {
                return infos;
            }

            public Map<AsyncProcessor, Predicate> jrGetMethods() {
                return methods;
            }
        }
        // Every Endpoint method on this proxy returns the URI string, so only methods returning
        // String, such as getEndpointUri, work. Any other call, hashCode included, fails with
        // ClassCastException.
        Endpoint endpoint = (Endpoint) Proxy.newProxyInstance(Endpoint.class.getClassLoader(),
                new Class<?>[] {Endpoint.class}, (proxy, m, args) -> endpointUri);
        JrProcessorHelper.removeAllObsoleteProcessors(new Subscriber(), new ServletBean(), endpoint);
        return methods.size();
    }

    /**
     * Each call yields a new processor object tied to the given target and method.
     */
    private static Processor registered(Object target, Method method) {
        Processor processor = processor();
        JrProcessorHelper.registerProcessor(processor, new JrProcessorHelper.BeanProcessorInfo(target, method));
        return processor;
    }

    @Test
    public void sedaStopsStartedConsumersWithInvalidOrDuplicateProcessors() throws Exception {
        start(new DefaultCamelContext(), "direct:unused", "log:unused");
        // Keeps the thread-pool waits short when consumers stop during the test.
        context.getExecutorServiceManager().setShutdownAwaitTermination(100);
        // multipleConsumers lets several consumers share one queue; the short poll timeout keeps
        // their threads responsive to stops.
        SedaEndpoint seda = context.getEndpoint("seda:q?multipleConsumers=true&pollTimeout=50", SedaEndpoint.class);
        Object bean = new Object();
        Method toString = Object.class.getMethod("toString");
        // String.trim on a plain Object makes this registration invalid, yet the consumer still
        // starts. It is stopped only when the next consumer on the endpoint starts.
        SedaConsumer invalid = started(seda, registered(bean, String.class.getMethod("trim")));
        SedaConsumer first = started(seda, registered(bean, toString));
        assertTrue("an invalid processor stops on the next start", invalid.isStopped());
        // Same bean and same method as first: starting the newer one stops the older.
        SedaConsumer duplicate = started(seda, registered(bean, toString));
        assertTrue(first.isStopped());
        // Unregistered processors are neither invalid nor duplicates, so these two and duplicate
        // stay started.
        SedaConsumer plain = started(seda, processor());
        SedaConsumer later = started(seda, processor());
        assertTrue(duplicate.isStarted() && plain.isStarted());

        Processor nowInvalid = later.getProcessor();
        // Makes later's processor invalid after it started; nothing reacts until another consumer
        // on the endpoint starts or stops.
        JrProcessorHelper.registerProcessor(nowInvalid, new JrProcessorHelper.BeanProcessorInfo(bean, String.class.getMethod("trim")));
        plain.stop();
        assertTrue("the check also runs on stop", later.isStopped());
        assertTrue(duplicate.isStarted());
    }

    /** A new instance each time, unlike a lambda that captures nothing. */
    private static Processor processor() {
        return new Processor() {
            public void process(Exchange exchange) {
            }
        };
    }

    private static SedaConsumer started(SedaEndpoint seda, Processor processor) throws Exception {
        // A SedaEndpoint creates SedaConsumer instances, so the cast holds here.
        SedaConsumer consumer = (SedaConsumer) seda.createConsumer(processor);
        consumer.start();
        return consumer;
    }
}
