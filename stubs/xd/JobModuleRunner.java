/*
 * Stand-in for Spring XD's single node, which no registry serves: it does the host's part for a job
 * module, no more. "info <module>" lists the options of the options_class that
 * config/<module>.properties names; "launch <module> --name=value ..." fills the placeholders of
 * config/<module>.xml with those options, over their defaults, and launches its job "job".
 */
package xd;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.configuration.annotation.EnableBatchProcessing;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.xd.module.options.spi.ModuleOption;

/**
 * Runs one options listing or one job launch from the command line and then exits, whereas Spring
 * XD's single node keeps running as a server that takes commands from its shell. Both paths use
 * options(), which reads each default from the getter of a fresh options_class instance. launch()
 * puts the given values over those defaults and rejects unknown names. It hands the values to the
 * placeholder configurer of a context holding the module's XML, then runs its job with a new
 * run.id each time.
 */
public class JobModuleRunner {

    /** The host's batch infrastructure: a Map-based job repository, as no DataSource is given. */
    @Configuration
    @EnableBatchProcessing
    static class Host {
    }

    public static void main(String[] args) throws Exception {
        if ("info".equals(args[0])) {
            options(args[1]).forEach((name, option) -> System.out.println(
                    name + " (default: " + option[0] + "): " + option[1]));
            return;
        }
        JobExecution execution = launch(args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("exit status: " + execution.getExitStatus().getExitCode());
        for (StepExecution step : execution.getStepExecutions()) {
            step.getExecutionContext().entrySet()
                    .forEach(entry -> System.out.println(entry.getKey() + " = " + entry.getValue()));
        }
        if (execution.getStatus() != BatchStatus.COMPLETED) {
            System.exit(1);
        }
    }

    /** The module's options by name, each with its default ("" for none) and its description. */
    static Map<String, String[]> options(String module) throws Exception {
        Properties properties = PropertiesLoaderUtils.loadAllProperties("config/" + module + ".properties");
        Class<?> optionsClass = Class.forName(properties.getProperty("options_class"));
        Object defaults = optionsClass.getDeclaredConstructor().newInstance();
        Map<String, String[]> options = new TreeMap<>();
        for (PropertyDescriptor property : BeanUtils.getPropertyDescriptors(optionsClass)) {
            Method setter = property.getWriteMethod();
            if (setter != null && setter.isAnnotationPresent(ModuleOption.class)) {
                Object value = property.getReadMethod().invoke(defaults);
                options.put(property.getName(), new String[] {value == null ? "" : value.toString(),
                        setter.getAnnotation(ModuleOption.class).value()});
            }
        }
        return options;
    }

    /** Launches the module's job "job" with the given --name=value options. */
    public static JobExecution launch(String module, String... args) throws Exception {
        Map<String, String[]> options = options(module);
        Properties values = new Properties();
        options.forEach((name, option) -> values.setProperty(name, option[0]));
        for (String arg : args) {
            String[] pair = arg.replaceFirst("^--", "").split("=", 2);
            if (!options.containsKey(pair[0])) {
                throw new IllegalArgumentException("unknown option " + pair[0] + "; options: " + options.keySet());
            }
            values.setProperty(pair[0], pair.length > 1 ? pair[1] : "");
        }
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.register(Host.class);
            PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
            placeholders.setProperties(values);
            placeholders.setLocalOverride(true);
            context.addBeanFactoryPostProcessor(placeholders);
            new XmlBeanDefinitionReader(context).loadBeanDefinitions("classpath:config/" + module + ".xml");
            context.refresh();
            return context.getBean(JobLauncher.class).run(context.getBean("job", Job.class),
                    new JobParametersBuilder().addLong("run.id", System.nanoTime()).toJobParameters());
        }
    }
}
