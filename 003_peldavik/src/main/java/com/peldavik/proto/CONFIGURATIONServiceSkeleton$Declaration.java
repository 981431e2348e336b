/*
 * Describes the CONFIGURATION RPC interface, id 40001, to the RPC layer. For each procedure id it
 * gives a name and the empty request message of that procedure, and it says whether calls need
 * FIFO ordering. Ids 1, 2 and 5 through 12 are known. Any other id, including 3 and 4, gets "n/a"
 * as its name and an INVALID_PROC_ID error when its request type is asked for.
 */
package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.rpc.RpcServiceDeclaration;

public final class CONFIGURATIONServiceSkeleton$Declaration implements RpcServiceDeclaration {

  @Override
  public long getInterfaceId() {
    return 40001;
  }

  @Override
  public String getInterfaceName() {
    return "CONFIGURATION";
  }

  @Override
  public String getProcName(int procId) {
    // An id with no case, such as 3, leaves the switch and gets "n/a", so no exception is raised
    // here, unlike in getRequestMessageForProc.
    switch (procId) {
    case 1:
      return "setGlobalConfiguration";
    case 2:
      return "getGlobalConfiguration";
    case 5:
      return "verifyLicense";
    case 6:
      return "getLicenseDetails";
    case 7:
      return "streamSystemConfiguration";
    case 8:
      return "getPolicyEngineEnabled";
    case 9:
      return "getClusterName";
    case 10:
      return "setLicenseKey";
    case 11:
      return "acceptTermsAndConditions";
    case 12:
      return "getUserDirectoryInfos";
    }
    return "n/a";
  }

  @Override
  public Message getRequestMessageForProc(int procId) throws ErrorResponseException {
    // Each case returns the protobuf default instance of its request type; for example, id 7
    // yields the default StreamSystemConfigurationRequest, which is an immutable shared instance.
    switch (procId) {
    case 1:
      return CONFIGURATION$SetGlobalConfigurationRequest.getDefaultInstance();
    case 2:
      return CONFIGURATION$GetGlobalConfigurationRequest.getDefaultInstance();
    case 5:
      return CONFIGURATION$VerifyLicenseRequest.getDefaultInstance();
    case 6:
      return CONFIGURATION$GetLicenseDetailsRequest.getDefaultInstance();
    case 7:
      return CONFIGURATION$StreamSystemConfigurationRequest.getDefaultInstance();
    case 8:
      return CONFIGURATION$GetPolicyEngineEnabledRequest.getDefaultInstance();
    case 9:
      return CONFIGURATION$GetClusterNameRequest.getDefaultInstance();
    case 10:
      return CONFIGURATION$SetLicenseKeyRequest.getDefaultInstance();
    case 11:
      return CONFIGURATION$AcceptTermsAndConditionsRequest.getDefaultInstance();
    case 12:
      return CONFIGURATION$GetUserDirectoryInfosRequest.getDefaultInstance();
    default:
      throw new ErrorResponseException(RPC$ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
    }
  }

  @Override
  public boolean hasFifoSemantics(int procId) {
    // No id has a case, so every procedure, known or unknown, reports false.
    switch (procId) {
    default:
      return false;
    }
  }

}
