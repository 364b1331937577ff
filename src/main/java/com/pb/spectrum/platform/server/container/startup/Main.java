package com.pb.spectrum.platform.server.container.startup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Entry point into Spectrum.
 */
public class Main {

	private static final String DEFAULT_CONTEXT_FILE = "enterprise-server.xml";

	private static final Logger logger = LoggerFactory.getLogger(Main.class);

	/**
	 * The main method that bootstraps the Spring application context. 
	 * 
	 * @param args the first argument in the array should identify the path to the configuration file. If this isn't provided then a sensible default is used
	 */
	public static void main(String[] args) {
		try {
			String contextFile = DEFAULT_CONTEXT_FILE;
			// Zero arguments keep the default file; exactly one replaces it; two or more are
			// rejected before any context is built.
			if (args.length == 1) {
				contextFile = args[0];
			} else if (args.length > 1) {
				throw new IllegalArgumentException("Only one argument allowed (Spring configuration file)");
			}

			logger.debug("Loading application context from: {}", contextFile);
			GenericApplicationContext appContext = new GenericApplicationContext();
			appContext.setDisplayName("Main");
			XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(appContext);
			// The classpath*: prefix merges every matching file on the classpath rather than only
			// the first found.
			xmlReader.loadBeanDefinitions("classpath*:" + contextFile);
			appContext.refresh();
			logger.debug("Loaded application context from: {}", contextFile);
			
			// The hook is registered only after refresh succeeds, so a failed startup never
			// installs it.
			Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownHook(appContext)));
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

}
