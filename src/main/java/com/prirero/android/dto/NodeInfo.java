/*
 * Serializable, Jackson-mapped description of the server node an event's app connects to, plus
 * some state kept on the device. The event id, node list, status, revoke flag and stage come from
 * JSON. The activation code, activation-plus data and blockers-agreed flag are set locally, and
 * their getters are marked @JsonIgnore to keep them out of the mapping. getNodeUrl reduces the
 * node list to the first entry's URL.
 */
package com.prirero.android.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.prirero.android.models.ActivationPlus;
import com.prirero.android.utils.UrlUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Captures information necessary to connect to an App's node.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class NodeInfo implements Serializable {

	private static final long serialVersionUID = -1791986332052257948L;

	protected String eventId;
	
	protected String activationCode;

	/**
	 * Private with no serialization annotation on its field; its getter is excluded from JSON.
	 */
	private ActivationPlus activationPlus;

	protected List<NodeUrl> nodes;

	/**
	 * The explicit annotations bind these fields even though field auto-detection is off.
	 */
	@JsonProperty("status")
	protected String status;

	@JsonProperty("revoke_app_access")
	protected boolean revokeAppAccess;

	@JsonProperty("stage")
	protected String stage;

	/**
	 * Package-private, set only through setBlockersAgreed, and kept out of JSON by its ignored
	 * getter.
	 */
	boolean mBlockersAgreed;

	@JsonIgnore
	public boolean isBlockersAgreed() {
		return mBlockersAgreed;
	}

	public void setBlockersAgreed(boolean blockersAgreed) {
		mBlockersAgreed = blockersAgreed;
	}

	@JsonIgnore
	public String getActivationCode() {
		return activationCode;
	}

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

	@JsonIgnore
	public ActivationPlus getActivationPlus() {
		return activationPlus;
	}

	public void setActivationPlus(ActivationPlus activationPlus) {
		this.activationPlus = activationPlus;
	}

	public String getStatus() {
		return status;
	}

	public boolean isRevokeAppAccess() {
		return revokeAppAccess;
	}

	public String getStage() {
		return stage;
	}

	@JsonProperty("eid")
	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	@JsonIgnore
	public String getNodeUrl() {
		// A null list yields null; otherwise only the first node is used, passed through
		// UrlUtils.removeTrailingSlash.
		if (nodes == null) {
			return null;
		} else {
			return UrlUtils.removeTrailingSlash(nodes.get(0).getUrl());
		}
	}
	
	/**
	 * The annotation makes this package-private getter and the matching setter the JSON binding
	 * for "nodes".
	 */
	@JsonProperty("nodes")
	List<NodeUrl> getNodesSent() {
		return nodes;
	}

	void setNodesSent(List<NodeUrl> nodeUrls){
		nodes = nodeUrls;
	}


	@Override
	public String toString() {
		// Goes through getNodeUrl, so the printed URL is the first node's URL as trimmed there.
		return MoreObjects.toStringHelper(this)
				.add("Eid", getEventId())
				.add("NodeUrl", getNodeUrl())
				.add("ActivationCode", getActivationCode())
				.add("status", getStatus())
				.add("revokeAppAccess", isRevokeAppAccess())
				.toString();
	}

	@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
	static class NodeUrl implements Serializable {
		private static final long serialVersionUID = 7356108710550136933L;

		String url;

		@JsonProperty("instanceurl")
		public String getUrl() {
			return url;
		}

		public void setUrl(String instanceurl) {
			this.url = instanceurl;
		}

		@Override
		public String toString() {
			return " {instanceurl: " + url + " } ";
		}
	}
}
