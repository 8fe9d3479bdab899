/*
 * Holds the per-event-type settings that a policy hands out through getEventSettings: flags,
 * numeric limits, string lists and an optional batch of payloads. Every field is public and has
 * plain accessors, so callers can read and change it directly. The payload batch is parsed only
 * when loadPayloads is called, from a JSON array string.
 */
package app.event.model;

import java.util.ArrayList;

public class EventSettings {
    public String name;
    public boolean enabled;
    public int priority;
    public boolean remote;
    public int batchSize;
    public int maxSize;
    public boolean encrypted;
    public boolean immediate;
    public int version;
    public boolean verbose;
    /**
     * The blacklist, whitelist, tags, includes and excludes lists stay null until set; callers
     * must check for null before iterating.
     */
    public ArrayList<String> blacklist;
    public ArrayList<String> whitelist;
    public boolean debug;
    public ArrayList<String> tags;
    public boolean sampled;
    public ArrayList<String> includes;
    public ArrayList<String> excludes;

	/**
	 * Null until loadPayloads first runs.
	 */
	public PayloadBatch payloadBatch;

	public ArrayList<String> getIncludes() {
		return includes;
	}

	public void setIncludes(ArrayList<String> includes) {
		this.includes = includes;
	}

	public ArrayList<String> getExcludes() {
		return excludes;
	}

	public void setExcludes(ArrayList<String> excludes) {
		this.excludes = excludes;
	}

	/**
	 * Leaves booleans false, numbers 0 and lists null.
	 */
	public EventSettings() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setRemote(boolean remote) {
		this.remote = remote;
	}

	public void setBatchSize(int size) {
        this.batchSize = size;
    }

    public void setMaxSize(int size) {
        this.maxSize = size;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void setBlacklist(ArrayList<String> blacklist) {
        this.blacklist = blacklist;
    }

    public void setWhitelist(ArrayList<String> whitelist) {
        this.whitelist = whitelist;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    /**
     * The batch is created only once, so repeated calls add to the same list: loading two arrays
     * of three valid payloads each yields six. The parse status returned by load is ignored.
     */
    public void loadPayloads(String payloads) {
        if (this.payloadBatch == null) {
            this.payloadBatch = new PayloadBatch();
        }
        this.payloadBatch.load(payloads);
    }

    public PayloadBatch getPayloadBatch() {
        return this.payloadBatch;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isImmediate() {
        return immediate;
    }

    public int getVersion() {
        return version;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public ArrayList<String> getBlacklist() {
        return blacklist;
    }

    public ArrayList<String> getWhitelist() {
        return whitelist;
    }

	public boolean isDebug() {
		return debug;
	}

	public boolean isRemote() {
		return remote;
	}

	public boolean isSampled() {
		return sampled;
	}

	public void setSampled(boolean sampled) {
		this.sampled = sampled;
	}

	public boolean isEncrypted() {
		return encrypted;
	}
}
