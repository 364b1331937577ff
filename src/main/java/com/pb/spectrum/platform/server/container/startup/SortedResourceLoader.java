package com.pb.spectrum.platform.server.container.startup;

import java.io.IOException;
import java.util.Comparator;
import java.util.stream.Stream;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Spring resource loader that overrides default loader so files are loaded in a predictable order
 */
public class SortedResourceLoader extends PathMatchingResourcePatternResolver {

	public SortedResourceLoader() {
		super();
	}

	@Override
	protected Resource[] findPathMatchingResources(String locationPattern) throws IOException {
		Resource[] resources = super.findPathMatchingResources(locationPattern);
		// Resources are sorted by file name only, not by full path, so equal names from different
		// jars keep no defined order; a null file name would throw.
		return Stream.of(resources).sorted(Comparator.comparing(Resource::getFilename)).toArray(Resource[]::new);
	}
}
