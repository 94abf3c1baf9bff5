/*
 * Supplies require() module sources from JsSources, keyed by module id, and uses the current
 * scripts revision as the cache validator. Both loadSource overloads end in getModule. The
 * search-paths argument is ignored, and a URI is turned into its string form.
 */
package com.prirero.android.appscripts.rhino;

import com.prirero.android.models.JsSources;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.commonjs.module.provider.ModuleSource;
import org.mozilla.javascript.commonjs.module.provider.ModuleSourceProvider;

public class AppScriptsModuleProvider implements ModuleSourceProvider {

	protected final JsSources appScripts;

	public AppScriptsModuleProvider(JsSources appScripts) {
		this.appScripts = appScripts;
	}

	@Override
	public ModuleSource loadSource(String moduleId, Scriptable paths, Object validator) throws IOException, URISyntaxException {
		return getModule(moduleId, validator);
	}

	@Override
	public ModuleSource loadSource(URI uri, URI baseUri, Object validator) throws IOException, URISyntaxException {
		return getModule(uri.toString(), validator);
	}

	protected ModuleSource getModule(String moduleId, Object validator) throws IOException, URISyntaxException {
		String revision = appScripts.getCurrentRevision();

		// When the caller's cached copy was loaded at the current revision, NOT_MODIFIED lets it
		// keep that copy instead of reading the source again.
		if (revision.equals(validator)) {
			return ModuleSourceProvider.NOT_MODIFIED;
		}

		String source = appScripts.getJsSourceForRequire(moduleId);

		StringReader reader = new StringReader(source);
		// The revision is stored as this source's validator. This throws URISyntaxException if the
		// module id is not a valid URI.
		return new ModuleSource(reader, null, new URI(moduleId).resolve(""), new URI(moduleId), revision);
	}
}
