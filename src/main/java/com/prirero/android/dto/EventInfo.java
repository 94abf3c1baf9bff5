/*
 * A serializable record of an event activation that Jackson maps to and from JSON. Field
 * auto-detection is off, so the annotated getters define the JSON names, such as "eid" for eventId
 * and "pid" for personId. A few fields also have setters for code that fills them directly.
 * toString prints a short summary with the keys masked.
 */
package com.prirero.android.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.prirero.android.models.ReplSettings;
import com.prirero.android.models.PrireRoEvent;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class EventInfo implements Serializable {
    /**
     * Fixed so Java-serialized instances stay readable while the field layout is unchanged.
     */
    private static final long serialVersionUID = 6414065018671935588L;

	protected String activationUuid;
	protected String eventId;
	protected String personId;
	/**
	 * The two key fields are masked in toString.
	 */
	protected String authenticationKey;
	protected String privateKey;
	protected List<String> waitFors;
	protected List<String> beforeStarts;
	protected String startWith;
	protected PrireRoEvent.EventManifest appManifest;
	protected Set<String> kickbacks;
	protected PrireRoEvent.BootstrapConfig bootstrapConfig;
	protected ReplSettings replsettings;
	/**
	 * Public and initialised to the empty string, so getMixPanelPid returns "" rather than null
	 * when nothing sets it.
	 */
	public String mixPanelPid = "";

	@JsonProperty("before_starts")
	public List<String> getBeforeStarts() {
		return beforeStarts;
	}

	@JsonProperty("bootstrap_config")
	public PrireRoEvent.BootstrapConfig getBootstrapConfig() {
		return bootstrapConfig;
	}

	@JsonProperty("eid")
	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	@JsonProperty("kickbacks")
	public Set<String> getKickbacks() {
		return kickbacks;
	}
	
	@JsonProperty("activation_uuid")
	public String getActivationUuid() {
		return activationUuid;
	}

	public void setActivationUuid(String activationUuid) {
		this.activationUuid = activationUuid;
	}
	
	@JsonProperty("pid")
	public String getPersonId() {
		return personId;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}

	@JsonProperty("auth_key")
	public String getAuthenticationKey() {
		return authenticationKey;
	}

	public void setAuthenticationKey(String authKey) {
		this.authenticationKey = authKey;
	}

	@JsonProperty("private_key")
	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	@JsonProperty("start_with")
	public String getStartWith() {
		return startWith;
	}

	@JsonProperty("manifest")
	public PrireRoEvent.EventManifest getAppManifest() {
		return appManifest;
	}

	@JsonProperty("replsettings")
	public ReplSettings getReplsettings() {
		return replsettings;
	}

	/**
	 * This JSON name uses a hyphen, unlike the underscored names elsewhere.
	 */
	@JsonProperty("mixpanel-pid")
	public String getMixPanelPid() {
		return mixPanelPid;
	}

	public void setAppManifest(PrireRoEvent.EventManifest appManifest) {
		this.appManifest = appManifest;
	}

	@Override
	public String toString() {
		// Each key prints as null when absent and "****" when present, so logs show whether a key
		// exists without its value; lists, configs and settings are left out.
		return MoreObjects.toStringHelper(this)
				.add("eventId", eventId)
				.add("personId", personId)
				.add("authenticationKey", authenticationKey == null ? null : "****")
				.add("privateKey", privateKey == null ? null : "****")
				.add("appManifest", appManifest)
				.toString();
	}
}
