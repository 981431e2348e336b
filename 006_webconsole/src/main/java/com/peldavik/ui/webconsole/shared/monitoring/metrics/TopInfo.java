/*
 * Holds one row of a top list: client and volume ids, user, process, directory, file and a numeric
 * value. These are set once through Builder and read through getters. The process field stays a
 * raw string. The nested Process class parses such a string into a job id, an optional job name
 * and an optional Type, which pairs a namespace with a display label.
 */
package com.peldavik.ui.webconsole.shared.monitoring.metrics;

import com.google.common.base.Splitter;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class represents 'top' related information.
 */
public class TopInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  private String clientUuid;
  private String volumeUuid;
  private String user;
  private String process;
  private String directory;
  private String file;
  /**
   * Defaults to 0.0 when the builder never sets it.
   */
  private double value;

  public static class Process {
    private static final String PROCESS_FORMAT_SEPARATOR = ":";
    private static final String NAMESPACE_PREFIX = "/";

    /**
     * Each constant pairs the namespace as it appears in process strings with the label shown to
     * users; the last constant, for example, displays as "JOB".
     */
    public enum Type {
      QUERY("query", "QUERY"),
      DATAMOVER("datamover", "DATAMOVER"),
      SLURM("slurm", "SLURM"),
      PBS("pbs", "PBS"),
      PELDAVIK("peldavik","JOB");

      private String namespace;
      private String namespaceHumanReadable;

      Type(String namespace, String namespaceHumanReadable) {
        this.namespace = namespace;
        this.namespaceHumanReadable = namespaceHumanReadable;
      }

      public String getNamespace() {
        return namespace;
      }

      public String getNamespaceHumanReadable() {
        return namespaceHumanReadable;
      }

      /**
       * Matches the namespace exactly and case-sensitively. Unknown input, differently cased input
       * or null returns null.
       */
      public static @Nullable Type valueByNamespace(String namespace) {
        for (Type type : Type.values()) {
          if (type.getNamespace().equals(namespace)) {
            return type;
          }
        }
        return null;
      }
    }

    // never null; empty when no id is given
    @Nonnull private String jobId;
    /**
     * Null when the parsed string had no name part.
     */
    private String jobName;
    /**
     * Null when no namespace was given or the namespace matched no Type.
     */
    private Type type;

    public Process(String id, @Nullable String name, @Nullable Type type) {
      this.jobId = (id != null) ? id : "";
      this.jobName = name;
      this.type = type;
    }

    @Nonnull public String getJobId() {
      return jobId;
    }

    @Nullable public String getJobName() {
      return jobName;
    }

    @Nullable public Type getType() {
      return type;
    }

    /**
     * Parses a user/process field to a {@code Process}.
     * Supported formats:
     *   1) jobId
     *   2) jobId:jobName or /namespace:jobId
     *   3) /namespace:jobId:jobName
     *
     * Returns null if {@code info} is null or empty.
     */
    public static @Nullable Process parse(String info) {
      if (info == null || info.isEmpty()) {
        return null;
      }

      // For example, "1234" becomes job id "1234" with no name and no type.
      if (!info.contains(PROCESS_FORMAT_SEPARATOR)) {
        // plain jobId
        return new Process(info, null, null);
      }

      // Splitter keeps empty pieces, so "1234:" splits into ["1234", ""] and yields an empty job
      // name.
      List<String> elements = Splitter.on(PROCESS_FORMAT_SEPARATOR).splitToList(info);

      if (elements.size() == 2) {
        String namespaceOrName = elements.get(0);

        // A leading '/' selects between the two two-part forms. "/slurm:1234" gives job id "1234"
        // with type SLURM, while "1234:train" gives id "1234" and name "train".
        if (namespaceOrName.startsWith(NAMESPACE_PREFIX)) { // namespaced jobId
          // replace removes every '/' before the namespace lookup. An unknown namespace leaves the
          // type null.
          return new Process(elements.get(1), null,
              Type.valueByNamespace(namespaceOrName.replace(NAMESPACE_PREFIX, "")));
        }

        return new Process(namespaceOrName, elements.get(1), null);
      }

      // more than three parts: keep the whole string as job id
      if (elements.size() > 3) {
        return new Process(info, null, null);
      }

      // Exactly three parts remain at this point. replaceFirst drops only the first '/', so
      // "/slurm:42:train" gives namespace "slurm", and a first part without '/' is used as is.
      String namespace = elements.get(0).replaceFirst(NAMESPACE_PREFIX, "");
      String jobId = elements.get(1);
      String jobName = elements.get(2);
      // cut off anything after a "/" in the job name
      int index = jobName.indexOf(NAMESPACE_PREFIX);
      // For example, "train/step1" becomes "train", and a name that starts with '/' becomes empty.
      if (index >= 0) {
        jobName = jobName.substring(0, index);
      }

      Type jobType = null;

      // An empty first part, as in ":42:train", skips the lookup and leaves the type null.
      if (namespace != null && !namespace.isEmpty()) {
        jobType = Type.valueByNamespace(namespace);
      }

      return new Process(jobId, jobName, jobType);
    }
  }

  /**
   * Unset fields stay null and value stays 0.0. build copies the current settings into a new
   * TopInfo, so later setter calls do not change instances already built.
   */
  public static class Builder {
    private String clientUuid;
    private String volumeUuid;
    private String user;
    private String process;
    private String directory;
    private String file;
    private double value;

    public Builder clientUuid(String id) {
      this.clientUuid = id;
      return this;
    }
    public Builder volumeUuid(String id) {
      this.volumeUuid = id;
      return this;
    }
    public Builder user(String user) {
      this.user = user;
      return this;
    }
    public Builder process(String procName) {
      this.process = procName;
      return this;
    }
    public Builder directory(String dir) {
      this.directory = dir;
      return this;
    }
    public Builder file(String file) {
      this.file = file;
      return this;
    }
    public Builder value(double value) {
      this.value = value;
      return this;
    }
    public TopInfo build() {
      return new TopInfo(this);
    }
  }

  /**
   * Leaves every field at its default; populated instances come only from Builder.
   */
  @Deprecated
  private TopInfo() {
  }

  private TopInfo(Builder b) {
    this.clientUuid = b.clientUuid;
    this.volumeUuid = b.volumeUuid;
    this.user = b.user;
    this.process = b.process;
    this.directory = b.directory;
    this.file = b.file;
    this.value = b.value;
  }

  public String getVolumeUuid() {
    return volumeUuid;
  }

  public String getUser() {
    return user;
  }

  public String getProcess() {
    return process;
  }

  public String getDirectory() {
    return directory;
  }

  public String getFile() {
    return file;
  }

  public double getValue() {
    return value;
  }

  public String getClientUuid() {
    return clientUuid;
  }

}
