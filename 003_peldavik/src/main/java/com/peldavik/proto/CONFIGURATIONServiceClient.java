/*
 * Client stub for the CONFIGURATION interface: each remote procedure is sent over one RpcChannel
 * with INTERFACE_ID and that procedure's ID from CONFIGURATIONServiceConstants. Every procedure
 * comes in three forms. A typed call takes a caller-supplied RpcControl, and an Untyped call takes
 * any Message for the same procedure ID. A one-argument call builds its own RpcControl around the
 * response's default instance, delegates to the typed call, and returns rpcControl.get() cast to
 * the response type. The channel is fixed at construction and shared by all calls.
 */
package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

public class CONFIGURATIONServiceClient {

    /**
     * Target of every request; being final, it binds one client to one channel for its lifetime.
     */
    private final RpcChannel channel;

    public CONFIGURATIONServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    /**
     * Leaves channel null. toString then shows "no channel", and any call that reaches
     * channel.sendRequest throws NullPointerException unless a subclass overrides that call.
     */
    protected CONFIGURATIONServiceClient() {
        this.channel = null;
    }

    @Override
    public String toString() {
        return "CONFIGURATIONServiceClient[" + (channel != null ? channel.toString() : "no channel") + "]";
    }

    /**
     * Passes the request and control to the channel under this procedure's ID. The other fixed
     * arguments (null, null and 0) are the same for every call in this class.
     */
    public void setGlobalConfiguration(CONFIGURATION$SetGlobalConfigurationRequest request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_SETGLOBALCONFIGURATION, request, null, rpcControl, null, 0);
    }

    /**
     * Accepts any Message and sends it under the same procedure ID, so the compiler no longer
     * checks that the request type matches setGlobalConfiguration.
     */
    public void setGlobalConfigurationUntyped(Message request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_SETGLOBALCONFIGURATION, request, null, rpcControl, null, 0);
    }

    /**
     * Builds an RpcControl from the response's default instance, sends through the two-argument
     * overload, and casts whatever rpcControl.get() returns. A result of any other type would
     * throw ClassCastException at the cast.
     */
    public CONFIGURATION$SetGlobalConfigurationResponse setGlobalConfiguration(CONFIGURATION$SetGlobalConfigurationRequest request) {
        RpcControl rpcControl = new RpcControl(CONFIGURATION$SetGlobalConfigurationResponse.getDefaultInstance());
        setGlobalConfiguration(request, rpcControl);
        return (CONFIGURATION$SetGlobalConfigurationResponse) rpcControl.get();
    }

    /**
     * Sent as interface 40001, procedure 2.
     */
    public void getGlobalConfiguration(CONFIGURATION$GetGlobalConfigurationRequest request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_GETGLOBALCONFIGURATION, request, null, rpcControl, null, 0);
    }

    public void getGlobalConfigurationUntyped(Message request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_GETGLOBALCONFIGURATION, request, null, rpcControl, null, 0);
    }

    /**
     * Same wrapper shape: the cast target must be the type whose default instance seeded the
     * RpcControl.
     */
    public CONFIGURATION$GetGlobalConfigurationResponse getGlobalConfiguration(CONFIGURATION$GetGlobalConfigurationRequest request) {
        RpcControl rpcControl = new RpcControl(CONFIGURATION$GetGlobalConfigurationResponse.getDefaultInstance());
        getGlobalConfiguration(request, rpcControl);
        return (CONFIGURATION$GetGlobalConfigurationResponse) rpcControl.get();
    }

    /**
     * Sent as interface 40001, procedure 5.
     */
    public void verifyLicense(CONFIGURATION$VerifyLicenseRequest request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_VERIFYLICENSE, request, null, rpcControl, null, 0);
    }

    public void verifyLicenseUntyped(Message request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_VERIFYLICENSE, request, null, rpcControl, null, 0);
    }

    /**
     * Seeds the control with VerifyLicenseResponse's default instance and casts the result back to
     * that type.
     */
    public CONFIGURATION$VerifyLicenseResponse verifyLicense(CONFIGURATION$VerifyLicenseRequest request) {
        RpcControl rpcControl = new RpcControl(CONFIGURATION$VerifyLicenseResponse.getDefaultInstance());
        verifyLicense(request, rpcControl);
        return (CONFIGURATION$VerifyLicenseResponse) rpcControl.get();
    }

    /**
     * Sent as interface 40001, procedure 6.
     */
    public void getLicenseDetails(CONFIGURATION$GetLicenseDetailsRequest request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_GETLICENSEDETAILS, request, null, rpcControl, null, 0);
    }

    public void getLicenseDetailsUntyped(Message request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_GETLICENSEDETAILS, request, null, rpcControl, null, 0);
    }

    public CONFIGURATION$GetLicenseDetailsResponse getLicenseDetails(CONFIGURATION$GetLicenseDetailsRequest request) {
        RpcControl rpcControl = new RpcControl(CONFIGURATION$GetLicenseDetailsResponse.getDefaultInstance());
        getLicenseDetails(request, rpcControl);
        return (CONFIGURATION$GetLicenseDetailsResponse) rpcControl.get();
    }

    /**
     * Sent as procedure 10, even though it is declared before procedures 7 to 9 in the constants.
     */
    public void setLicenseKey(CONFIGURATION$SetLicenseKeyRequest request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_SETLICENSEKEY, request, null, rpcControl, null, 0);
    }

    public void setLicenseKeyUntyped(Message request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_SETLICENSEKEY, request, null, rpcControl, null, 0);
    }

    public CONFIGURATION$SetLicenseKeyResponse setLicenseKey(CONFIGURATION$SetLicenseKeyRequest request) {
        RpcControl rpcControl = new RpcControl(CONFIGURATION$SetLicenseKeyResponse.getDefaultInstance());
        setLicenseKey(request, rpcControl);
        return (CONFIGURATION$SetLicenseKeyResponse) rpcControl.get();
    }

    /**
     * Sent as procedure 7. Despite the name, the one-argument form below returns a single response
     * from rpcControl.get(), like every other wrapper here.
     */
    public void streamSystemConfiguration(CONFIGURATION$StreamSystemConfigurationRequest request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_STREAMSYSTEMCONFIGURATION, request, null, rpcControl, null, 0);
    }

    public void streamSystemConfigurationUntyped(Message request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_STREAMSYSTEMCONFIGURATION, request, null, rpcControl, null, 0);
    }

    public CONFIGURATION$StreamSystemConfigurationResponse streamSystemConfiguration(CONFIGURATION$StreamSystemConfigurationRequest request) {
        RpcControl rpcControl = new RpcControl(CONFIGURATION$StreamSystemConfigurationResponse.getDefaultInstance());
        streamSystemConfiguration(request, rpcControl);
        return (CONFIGURATION$StreamSystemConfigurationResponse) rpcControl.get();
    }

    /**
     * Sent as interface 40001, procedure 8.
     */
    public void getPolicyEngineEnabled(CONFIGURATION$GetPolicyEngineEnabledRequest request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_GETPOLICYENGINEENABLED, request, null, rpcControl, null, 0);
    }

    public void getPolicyEngineEnabledUntyped(Message request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_GETPOLICYENGINEENABLED, request, null, rpcControl, null, 0);
    }

    public CONFIGURATION$GetPolicyEngineEnabledResponse getPolicyEngineEnabled(CONFIGURATION$GetPolicyEngineEnabledRequest request) {
        RpcControl rpcControl = new RpcControl(CONFIGURATION$GetPolicyEngineEnabledResponse.getDefaultInstance());
        getPolicyEngineEnabled(request, rpcControl);
        return (CONFIGURATION$GetPolicyEngineEnabledResponse) rpcControl.get();
    }

    /**
     * Sent as interface 40001, procedure 9.
     */
    public void getClusterName(CONFIGURATION$GetClusterNameRequest request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_GETCLUSTERNAME, request, null, rpcControl, null, 0);
    }

    public void getClusterNameUntyped(Message request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_GETCLUSTERNAME, request, null, rpcControl, null, 0);
    }

    public CONFIGURATION$GetClusterNameResponse getClusterName(CONFIGURATION$GetClusterNameRequest request) {
        RpcControl rpcControl = new RpcControl(CONFIGURATION$GetClusterNameResponse.getDefaultInstance());
        getClusterName(request, rpcControl);
        return (CONFIGURATION$GetClusterNameResponse) rpcControl.get();
    }

    /**
     * Sent as interface 40001, procedure 11.
     */
    public void acceptTermsAndConditions(CONFIGURATION$AcceptTermsAndConditionsRequest request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_ACCEPTTERMSANDCONDITIONS, request, null, rpcControl, null, 0);
    }

    public void acceptTermsAndConditionsUntyped(Message request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_ACCEPTTERMSANDCONDITIONS, request, null, rpcControl, null, 0);
    }

    public CONFIGURATION$AcceptTermsAndConditionsResponse acceptTermsAndConditions(CONFIGURATION$AcceptTermsAndConditionsRequest request) {
        RpcControl rpcControl = new RpcControl(CONFIGURATION$AcceptTermsAndConditionsResponse.getDefaultInstance());
        acceptTermsAndConditions(request, rpcControl);
        return (CONFIGURATION$AcceptTermsAndConditionsResponse) rpcControl.get();
    }

    /**
     * Sent as procedure 12, the highest procedure ID the constants define.
     */
    public void getUserDirectoryInfos(CONFIGURATION$GetUserDirectoryInfosRequest request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_GETUSERDIRECTORYINFOS, request, null, rpcControl, null, 0);
    }

    public void getUserDirectoryInfosUntyped(Message request, RpcControl rpcControl) {
        channel.sendRequest(CONFIGURATIONServiceConstants.INTERFACE_ID, CONFIGURATIONServiceConstants.PROC_ID_GETUSERDIRECTORYINFOS, request, null, rpcControl, null, 0);
    }

    public CONFIGURATION$GetUserDirectoryInfosResponse getUserDirectoryInfos(CONFIGURATION$GetUserDirectoryInfosRequest request) {
        RpcControl rpcControl = new RpcControl(CONFIGURATION$GetUserDirectoryInfosResponse.getDefaultInstance());
        getUserDirectoryInfos(request, rpcControl);
        return (CONFIGURATION$GetUserDirectoryInfosResponse) rpcControl.get();
    }
}
