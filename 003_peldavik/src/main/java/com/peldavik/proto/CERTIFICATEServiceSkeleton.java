/*
 * Server-side base for the certificate service: a subclass implements one abstract handler per
 * procedure, and the RPC layer invokes call() with a numeric procedure id and an already decoded
 * request message. call() casts that message to the request type of the procedure and forwards it
 * together with the RpcCall. Only handlers declared with throws ErrorResponseException can pass
 * that error out through call(), and an unknown id raises it directly.
 */
package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcServiceDeclaration;
import com.peldavik.rpc.RpcServiceHandler;

public abstract class CERTIFICATEServiceSkeleton implements RpcServiceHandler {
  /**
   * One declaration object per skeleton instance, built at construction and returned unchanged by
   * getDeclaration.
   */
  private final RpcServiceDeclaration declaration = new CERTIFICATEServiceSkeleton$Declaration();
  @java.lang.Override
  public RpcServiceDeclaration getDeclaration() {
    return declaration;
  }

  public abstract void addCa(CERTIFICATE$AddCaRequest req, RpcCall rpcCall);

  public abstract void deleteCa(CERTIFICATE$DeleteCaRequest req, RpcCall rpcCall);

  public abstract void listCa(CERTIFICATE$ListCaRequest req, RpcCall rpcCall);

  /**
   * addCsr, deleteCsr, decideCsr and getCertificateSubject are the only handlers allowed to throw
   * ErrorResponseException; call() lets it propagate unchanged.
   */
  public abstract void addCsr(CERTIFICATE$AddCsrRequest req, RpcCall rpcCall) throws ErrorResponseException;

  public abstract void deleteCsr(CERTIFICATE$DeleteCsrRequest req, RpcCall rpcCall) throws ErrorResponseException;

  public abstract void decideCsr(CERTIFICATE$DecideCsrRequest req, RpcCall rpcCall) throws ErrorResponseException;

  public abstract void listCsr(CERTIFICATE$ListCsrRequest req, RpcCall rpcCall);

  public abstract void addCertificate(CERTIFICATE$AddCertificateRequest req, RpcCall rpcCall);

  public abstract void deleteCertificate(CERTIFICATE$DeleteCertificateRequest req, RpcCall rpcCall);

  public abstract void exportCertificate(CERTIFICATE$ExportCertificateRequest req, RpcCall rpcCall);

  public abstract void listCertificates(CERTIFICATE$ListCertificatesRequest req, RpcCall rpcCall);

  public abstract void setCertificateSubject(CERTIFICATE$SetCertificateSubjectRequest req, RpcCall rpcCall);

  public abstract void getCertificateSubject(CERTIFICATE$GetCertificateSubjectRequest req, RpcCall rpcCall) throws ErrorResponseException;

  public abstract void streamCertificateSubject(CERTIFICATE$StreamCertificateSubjectRequest req, RpcCall rpcCall);

  public abstract void setCertificateOwner(CERTIFICATE$SetCertificateOwnerRequest req, RpcCall rpcCall);

  public abstract void revokeCertificate(CERTIFICATE$RevokeCertificateRequest req, RpcCall rpcCall);

  public abstract void getCrl(CERTIFICATE$GetCrlRequest req, RpcCall rpcCall);

  @java.lang.Override
  public void call(int procId, RpcCall rpcCall, Message req, ReusableBuffer buf) throws ErrorResponseException {
    // Ids follow the procedure numbering, not declaration order: streamCertificateSubject is 17
    // while setCertificateOwner is 14. Each cast assumes req was decoded as the matching request
    // type; any other type makes it throw ClassCastException.
    switch(procId) {
      case 1: addCa((CERTIFICATE$AddCaRequest)req, rpcCall); break;
      case 2: deleteCa((CERTIFICATE$DeleteCaRequest)req, rpcCall); break;
      case 3: listCa((CERTIFICATE$ListCaRequest)req, rpcCall); break;
      case 4: addCsr((CERTIFICATE$AddCsrRequest)req, rpcCall); break;
      case 5: deleteCsr((CERTIFICATE$DeleteCsrRequest)req, rpcCall); break;
      case 6: decideCsr((CERTIFICATE$DecideCsrRequest)req, rpcCall); break;
      case 7: listCsr((CERTIFICATE$ListCsrRequest)req, rpcCall); break;
      case 8: addCertificate((CERTIFICATE$AddCertificateRequest)req, rpcCall); break;
      case 9: deleteCertificate((CERTIFICATE$DeleteCertificateRequest)req, rpcCall); break;
      case 10: exportCertificate((CERTIFICATE$ExportCertificateRequest)req, rpcCall); break;
      case 11: listCertificates((CERTIFICATE$ListCertificatesRequest)req, rpcCall); break;
      case 12: setCertificateSubject((CERTIFICATE$SetCertificateSubjectRequest)req, rpcCall); break;
      case 13: getCertificateSubject((CERTIFICATE$GetCertificateSubjectRequest)req, rpcCall); break;
      case 14: setCertificateOwner((CERTIFICATE$SetCertificateOwnerRequest)req, rpcCall); break;
      case 15: revokeCertificate((CERTIFICATE$RevokeCertificateRequest)req, rpcCall); break;
      case 16: getCrl((CERTIFICATE$GetCrlRequest)req, rpcCall); break;
      case 17: streamCertificateSubject((CERTIFICATE$StreamCertificateSubjectRequest)req, rpcCall); break;
      default:
        // Any id outside 1 to 17, for example 0 or 18, is rejected as INVALID_PROC_ID with the id
        // in the message text.
        throw new ErrorResponseException(RPC$ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
    }
  }
}
