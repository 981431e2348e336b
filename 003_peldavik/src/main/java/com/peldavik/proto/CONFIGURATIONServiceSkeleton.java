/*
 * Serves the CONFIGURATION RPC interface by sending each incoming call to one of ten abstract
 * methods that a subclass implements. The call method switches on the procedure id, casts the
 * already-built request to the message type of that procedure and passes it on together with the
 * RpcCall. Its ids and types mirror those of the declaration that getDeclaration returns, so the
 * switch here and the switches in the declaration must be changed together whenever a procedure is
 * added or removed.
 */
package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcServiceDeclaration;
import com.peldavik.rpc.RpcServiceHandler;

public abstract class CONFIGURATIONServiceSkeleton implements RpcServiceHandler {

  /**
   * Each handler instance builds one declaration when it is constructed, and getDeclaration
   * returns that same object every time.
   */
  private final RpcServiceDeclaration declaration = new CONFIGURATIONServiceSkeleton$Declaration();

  @Override
  public RpcServiceDeclaration getDeclaration() {
    return declaration;
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Service methods
  // ////////////////////////////////////////////////////////////////////////////
  // @formatter:off
  public abstract void setGlobalConfiguration(CONFIGURATION$SetGlobalConfigurationRequest request, RpcCall call) throws ErrorResponseException;
  /**
   * The order of these declarations differs from id order: setLicenseKey, id 10, comes before
   * streamSystemConfiguration, id 7. Only call's switch ties ids to methods. Only some of these
   * methods declare ErrorResponseException, so the others cannot throw it as a checked exception.
   */
  public abstract void getGlobalConfiguration(CONFIGURATION$GetGlobalConfigurationRequest request, RpcCall call) throws ErrorResponseException;
  public abstract void verifyLicense(CONFIGURATION$VerifyLicenseRequest request, RpcCall call);
  public abstract void getLicenseDetails(CONFIGURATION$GetLicenseDetailsRequest request, RpcCall call) throws ErrorResponseException;
  public abstract void setLicenseKey(CONFIGURATION$SetLicenseKeyRequest request, RpcCall call);
  public abstract void streamSystemConfiguration(CONFIGURATION$StreamSystemConfigurationRequest request, RpcCall call);
  public abstract void getPolicyEngineEnabled(CONFIGURATION$GetPolicyEngineEnabledRequest request, RpcCall call);
  public abstract void getClusterName(CONFIGURATION$GetClusterNameRequest request, RpcCall call);
  public abstract void acceptTermsAndConditions(CONFIGURATION$AcceptTermsAndConditionsRequest request, RpcCall call) throws ErrorResponseException;
  public abstract void getUserDirectoryInfos(CONFIGURATION$GetUserDirectoryInfosRequest request, RpcCall call);
  // @formatter:on

  @Override
  public void call(int procId, RpcCall call, Message request, ReusableBuffer body) throws ErrorResponseException {
    // Each cast assumes that request is an instance of the type the declaration gives for the same
    // id. If it is not, Java throws a ClassCastException rather than an ErrorResponseException.
    switch (procId) {
    case 1:
      // setGlobalConfiguration
      setGlobalConfiguration((CONFIGURATION$SetGlobalConfigurationRequest) request, call);
      break;
    case 2:
      // getGlobalConfiguration
      getGlobalConfiguration((CONFIGURATION$GetGlobalConfigurationRequest) request, call);
      break;
    case 5:
      // verifyLicense
      verifyLicense((CONFIGURATION$VerifyLicenseRequest) request, call);
      break;
    case 6:
      // getLicenseDetails
      getLicenseDetails((CONFIGURATION$GetLicenseDetailsRequest) request, call);
      break;
    case 7:
      // streamSystemConfiguration
      streamSystemConfiguration((CONFIGURATION$StreamSystemConfigurationRequest) request, call);
      break;
    case 8:
      // getPolicyEngineEnabled
      getPolicyEngineEnabled((CONFIGURATION$GetPolicyEngineEnabledRequest) request, call);
      break;
    case 9:
      // getClusterName
      getClusterName((CONFIGURATION$GetClusterNameRequest) request, call);
      break;
    case 10:
      // setLicenseKey
      setLicenseKey((CONFIGURATION$SetLicenseKeyRequest) request, call);
      break;
    case 11:
      // acceptTermsAndConditions
      acceptTermsAndConditions((CONFIGURATION$AcceptTermsAndConditionsRequest) request, call);
      break;
    case 12:
      // getUserDirectoryInfos
      getUserDirectoryInfos((CONFIGURATION$GetUserDirectoryInfosRequest) request, call);
      break;
    // Ids with no case, 3 and 4 among them, raise INVALID_PROC_ID with the same message that
    // getRequestMessageForProc uses for that id.
    default:
      throw new ErrorResponseException(RPC$ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
    }
  }

}
