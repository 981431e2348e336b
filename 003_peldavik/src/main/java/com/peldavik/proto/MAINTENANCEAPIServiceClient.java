/*
 * Client-side calls for the maintenance service, sent over one shared RpcChannel under interface
 * id 42001. Each of the eight procedures has three methods: a typed method that takes an
 * RpcControl, an untyped method that takes any Message, and a blocking typed method that builds
 * its own control and returns the cast response. All three forms call channel.sendRequest with the
 * same procedure id from MAINTENANCEAPIServiceConstants. The blocking form reaches the channel
 * only through the typed control form, so the send logic for each procedure lives in two places:
 * the typed control method and the untyped method.
 */
package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

public class MAINTENANCEAPIServiceClient {

  /**
   * Set once at construction and used by every call; it is null only when the protected
   * no-argument constructor was used.
   */
  private final RpcChannel channel;

  /**
   * The channel is stored as given, with no null check, so a null channel fails only on the first
   * call.
   */
  public MAINTENANCEAPIServiceClient(RpcChannel channel) {
    this.channel = channel;
  }

  /**
   * Leaves the channel null: toString then reports "no channel", and any call method throws
   * NullPointerException at this.channel.sendRequest.
   */
  protected MAINTENANCEAPIServiceClient() {
    this.channel = null;
  }

  /**
   * Example: with no channel this yields "MAINTENANCEAPIServiceClient[no channel]"; otherwise it
   * embeds the channel's own toString.
   */
  @Override
  public String toString() {
    return "MAINTENANCEAPIServiceClient["
      + (this.channel != null ? this.channel.toString() : "no channel")
      + "]";
  }

  /**
   * Sends the request as procedure 1 of interface 42001 and passes in the caller's control. The
   * three other arguments are fixed at null, null and 0, as in every call in this class. The
   * method returns without reading a result.
   */
  public void startTask(
      final MAINTENANCEAPI$StartTaskRequest request,
      final RpcControl control) {
    this.channel.sendRequest(
      MAINTENANCEAPIServiceConstants.INTERFACE_ID,
      MAINTENANCEAPIServiceConstants.PROC_ID_STARTTASK,
      request,
      null,
      control,
      null,
      0
    );
  }

  /**
   * Accepts any Message and sends it under procedure 1 with no type check, so a message of the
   * wrong type still goes out as a startTask call.
   */
  public void startTaskUntyped(
      final Message request,
      final RpcControl control) {
    this.channel.sendRequest(
      MAINTENANCEAPIServiceConstants.INTERFACE_ID,
      MAINTENANCEAPIServiceConstants.PROC_ID_STARTTASK,
      request,
      null,
      control,
      null,
      0
    );
  }

  /**
   * Creates a control from the StartTaskResponse default instance and sends through the control
   * overload above. It then returns control.get() cast to StartTaskResponse, so a result of any
   * other type raises ClassCastException here.
   */
  public MAINTENANCEAPI$StartTaskResponse startTask(
      final MAINTENANCEAPI$StartTaskRequest request) {
    final RpcControl control = new RpcControl(MAINTENANCEAPI$StartTaskResponse.getDefaultInstance());
    this.startTask(request, control);
    return (MAINTENANCEAPI$StartTaskResponse) control.get();
  }

  /**
   * Same pattern as startTask, using procedure id 2.
   */
  public void stopTask(
      final MAINTENANCEAPI$StopTaskRequest request,
      final RpcControl control) {
    this.channel.sendRequest(
      MAINTENANCEAPIServiceConstants.INTERFACE_ID,
      MAINTENANCEAPIServiceConstants.PROC_ID_STOPTASK,
      request,
      null,
      control,
      null,
      0
    );
  }

  /**
   * Untyped form of stopTask; any Message is sent as procedure 2.
   */
  public void stopTaskUntyped(
      final Message request,
      final RpcControl control) {
    this.channel.sendRequest(
      MAINTENANCEAPIServiceConstants.INTERFACE_ID,
      MAINTENANCEAPIServiceConstants.PROC_ID_STOPTASK,
      request,
      null,
      control,
      null,
      0
    );
  }

  /**
   * Blocking stopTask: builds a control from the StopTaskResponse default instance and casts
   * control.get() to that type.
   */
  public MAINTENANCEAPI$StopTaskResponse stopTask(
      final MAINTENANCEAPI$StopTaskRequest request) {
    final RpcControl control = new RpcControl(MAINTENANCEAPI$StopTaskResponse.getDefaultInstance());
    this.stopTask(request, control);
    return (MAINTENANCEAPI$StopTaskResponse) control.get();
  }

  /**
   * Procedure id 3; the untyped and blocking forms below follow the startTask pattern.
   */
  public void getTasks(
      final MAINTENANCEAPI$GetTasksRequest request,
      final RpcControl control) {
    this.channel.sendRequest(
      MAINTENANCEAPIServiceConstants.INTERFACE_ID,
      MAINTENANCEAPIServiceConstants.PROC_ID_GETTASKS,
      request,
      null,
      control,
      null,
      0
    );
  }

  public void getTasksUntyped(
      final Message request,
      final RpcControl control) {
    this.channel.sendRequest(
      MAINTENANCEAPIServiceConstants.INTERFACE_ID,
      MAINTENANCEAPIServiceConstants.PROC_ID_GETTASKS,
      request,
      null,
      control,
      null,
      0
    );
  }

  public MAINTENANCEAPI$GetTasksResponse getTasks(
      final MAINTENANCEAPI$GetTasksRequest request) {
    final RpcControl control = new RpcControl(MAINTENANCEAPI$GetTasksResponse.getDefaultInstance());
    this.getTasks(request, control);
    return (MAINTENANCEAPI$GetTasksResponse) control.get();
  }

  /**
   * Uses procedure id 7, although it is the fourth procedure in this class; ids come from the
   * constants, not from the order of the methods.
   */
  public void dumpPersistentTaskStates(
      final MAINTENANCEAPI$DumpPersistentTaskStatesRequest request,
      final RpcControl control) {
    this.channel.sendRequest(
      MAINTENANCEAPIServiceConstants.INTERFACE_ID,
      MAINTENANCEAPIServiceConstants.PROC_ID_DUMPPERSISTENTTASKSTATES,
      request,
      null,
      control,
      null,
      0
    );
  }

  public void dumpPersistentTaskStatesUntyped(
      final Message request,
      final RpcControl control) {
    this.channel.sendRequest(
      MAINTENANCEAPIServiceConstants.INTERFACE_ID,
      MAINTENANCEAPIServiceConstants.PROC_ID_DUMPPERSISTENTTASKSTATES,
      request,
      null,
      control,
      null,
      0
    );
  }

  public MAINTENANCEAPI$DumpPersistentTaskStatesResponse dumpPersistentTaskStates(
      final MAINTENANCEAPI$DumpPersistentTaskStatesRequest request) {
    final RpcControl control = new RpcControl(MAINTENANCEAPI$DumpPersistentTaskStatesResponse.getDefaultInstance());
    this.dumpPersistentTaskStates(request, control);
    return (MAINTENANCEAPI$DumpPersistentTaskStatesResponse) control.get();
  }

  /**
   * Procedure id 4, so ids 4 to 6 belong to getTaskCount, resumeTask and retryTask.
   */
  public void getTaskCount(
      final MAINTENANCEAPI$GetTaskCountRequest request,
      final RpcControl control) {
    this.channel.sendRequest(
      MAINTENANCEAPIServiceConstants.INTERFACE_ID,
      MAINTENANCEAPIServiceConstants.PROC_ID_GETTASKCOUNT,
      request,
      null,
      control,
      null,
      0
    );
  }

  public void getTaskCountUntyped(
      final Message request,
      final RpcControl control) {
    this.channel.sendRequest(
      MAINTENANCEAPIServiceConstants.INTERFACE_ID,
      MAINTENANCEAPIServiceConstants.PROC_ID_GETTASKCOUNT,
      request,
      null,
      control,
      null,
      0
    );
  }

  public MAINTENANCEAPI$GetTaskCountResponse getTaskCount(
      final MAINTENANCEAPI$GetTaskCountRequest request) {
    final RpcControl control = new RpcControl(MAINTENANCEAPI$GetTaskCountResponse.getDefaultInstance());
    this.getTaskCount(request, control);
    return (MAINTENANCEAPI$GetTaskCountResponse) control.get();
  }

  /**
   * Procedure id 5, sent with the same fixed extra arguments as every other call.
   */
  public void resumeTask(
      final MAINTENANCEAPI$ResumeTaskRequest request,
      final RpcControl control) {
    this.channel.sendRequest(
      MAINTENANCEAPIServiceConstants.INTERFACE_ID,
      MAINTENANCEAPIServiceConstants.PROC_ID_RESUMETASK,
      request,
      null,
      control,
      null,
      0
    );
  }

  public void resumeTaskUntyped(
      final Message request,
      final RpcControl control) {
    this.channel.sendRequest(
      MAINTENANCEAPIServiceConstants.INTERFACE_ID,
      MAINTENANCEAPIServiceConstants.PROC_ID_RESUMETASK,
      request,
      null,
      control,
      null,
      0
    );
  }

  public MAINTENANCEAPI$ResumeTaskResponse resumeTask(
      final MAINTENANCEAPI$ResumeTaskRequest request) {
    final RpcControl control = new RpcControl(MAINTENANCEAPI$ResumeTaskResponse.getDefaultInstance());
    this.resumeTask(request, control);
    return (MAINTENANCEAPI$ResumeTaskResponse) control.get();
  }

  /**
   * Procedure id 6.
   */
  public void retryTask(
      final MAINTENANCEAPI$RetryTaskRequest request,
      final RpcControl control) {
    this.channel.sendRequest(
      MAINTENANCEAPIServiceConstants.INTERFACE_ID,
      MAINTENANCEAPIServiceConstants.PROC_ID_RETRYTASK,
      request,
      null,
      control,
      null,
      0
    );
  }

  public void retryTaskUntyped(
      final Message request,
      final RpcControl control) {
    this.channel.sendRequest(
      MAINTENANCEAPIServiceConstants.INTERFACE_ID,
      MAINTENANCEAPIServiceConstants.PROC_ID_RETRYTASK,
      request,
      null,
      control,
      null,
      0
    );
  }

  public MAINTENANCEAPI$RetryTaskResponse retryTask(
      final MAINTENANCEAPI$RetryTaskRequest request) {
    final RpcControl control = new RpcControl(MAINTENANCEAPI$RetryTaskResponse.getDefaultInstance());
    this.retryTask(request, control);
    return (MAINTENANCEAPI$RetryTaskResponse) control.get();
  }

  /**
   * Procedure id 8, the highest id in the interface.
   */
  public void getAnalyzeReports(
      final MAINTENANCEAPI$GetAnalyzeReportsRequest request,
      final RpcControl control) {
    this.channel.sendRequest(
      MAINTENANCEAPIServiceConstants.INTERFACE_ID,
      MAINTENANCEAPIServiceConstants.PROC_ID_GETANALYZEREPORTS,
      request,
      null,
      control,
      null,
      0
    );
  }

  public void getAnalyzeReportsUntyped(
      final Message request,
      final RpcControl control) {
    this.channel.sendRequest(
      MAINTENANCEAPIServiceConstants.INTERFACE_ID,
      MAINTENANCEAPIServiceConstants.PROC_ID_GETANALYZEREPORTS,
      request,
      null,
      control,
      null,
      0
    );
  }

  public MAINTENANCEAPI$GetAnalyzeReportsResponse getAnalyzeReports(
      final MAINTENANCEAPI$GetAnalyzeReportsRequest request) {
    final RpcControl control = new RpcControl(MAINTENANCEAPI$GetAnalyzeReportsResponse.getDefaultInstance());
    this.getAnalyzeReports(request, control);
    return (MAINTENANCEAPI$GetAnalyzeReportsResponse) control.get();
  }

}
