/*
 * Posts a form to an activation endpoint in the background and returns the raw HTTP response.
 * Construction fills the header map and resolves a relative endpoint against the directory service
 * URL. doInBackground then sends the post map together with a query map that holds the device's
 * local IP. The header map lives in the companion object, so all instances share one map and each
 * construction rewrites the same six keys.
 */
package com.prirero.android.tasks

import com.prirero.android.PrireRoApplication
import com.prirero.android.api.DirectoryService
import com.prirero.android.api.RemoteUrlLoader
import com.prirero.android.helpers.DeviceHelper
import com.prirero.android.helpers.NetworkHelper
import okhttp3.Response

abstract class ActivationFormTask(protected var endpoint: String, protected var post: Map<String, String>) : BackEndTask<Any, Void, Response>() {
	
	init {
		initHeaders()
		endpoint = transformEndPointIfRelative(endpoint)
	}
	
	override fun doInBackground(vararg params: Any): Response {
		return RemoteUrlLoader(endpoint, headers).postWithQueryParams(post, queryParams)
	}
	
	/**
	 * A new map is built on each read, so the "localip" value reflects the address at the moment
	 * of the request.
	 */
	val queryParams: Map<String, String>
		get() {
			val queryParams = HashMap<String, String>()
			val ip = NetworkHelper.getIpAddress()
			queryParams["localip"] = ip
			return queryParams
		}
	
	companion object {
		private const val HTTP_PREFIX = "http://"
		private const val HTTPS_PREFIX = "https://"
		/**
		 * Shared by every instance; initHeaders overwrites these keys rather than building a new
		 * map.
		 */
		protected var headers: MutableMap<String, String> = HashMap()
		
		fun initHeaders(): Map<String, String> {
			headers["Accept"] = "application/json"
			headers["Content-Type"] = "application/json"
			headers["branding"] = PrireRoApplication.getInstance().getAppBranding()
			headers["scheme"] = PrireRoApplication.getInstance().getAppSchemeId()
			headers["language"] = DeviceHelper.getSystemIso639Language()
			headers["deviceId"] = PrireRoApplication.getInstance().getDeviceUdid()
			return headers
		}
		
		fun transformEndPointIfRelative(endpoint: String): String {
			// startsWith is case-sensitive, so only the exact lowercase prefixes count as
			// absolute.
			return if (!endpoint.startsWith(HTTP_PREFIX) && !endpoint.startsWith(HTTPS_PREFIX))
				DirectoryService.getDirectoryServiceUrl() + endpoint
			else
				endpoint
		}
	}
}
