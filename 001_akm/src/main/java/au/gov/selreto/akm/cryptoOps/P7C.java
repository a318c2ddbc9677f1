package au.gov.selreto.akm.cryptoOps;

import au.gov.selreto.akm.exceptions.CertificateChainException;
import au.gov.selreto.akm.exceptions.InvalidP7CException;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

import org.abr.bouncycastle.asn1.ASN1InputStream;
import org.abr.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * A class to encapsulate the PKCS#7 Certificate File data and the basic
 * operations on that data.
 */
public class P7C
{
  private final Logger  m_logger = LoggerFactory.getLogger(P7C.class);
  /**
   * The raw data is kept as given, not copied. The certificates and delegate are parsed from it on
   * first use and cached, so later changes to the array are not seen by them.
   */
  private byte[]                   m_rawData               = null;
  private X509Certificate[]        m_certs                 = null;
  private X509Certificate          m_X509Delegate          = null;
  
  /**
   * Checks if the raw data of the PKCS#7 Certificate file is valid.
   * @return raw data of the PKCS#7 Certificate file.
   * @throws CertificateChainException the exception thrown.
   */
  private byte[] getRawData() throws CertificateChainException
  {
    try
    {
      // The NullPointerException is thrown on purpose so that missing raw data is logged and
      // reported as a CertificateChainException.
      if (m_rawData == null)
      {
        throw new NullPointerException();
      }
    }
    catch (NullPointerException e)
    {
      LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "NullPointerException occurred in ABRCertificateChain: " + e);
      throw new CertificateChainException(e);
    }
    return m_rawData;
  }
  
  /**
   * Gets the certificate delegate.
   * @return the certificate delegate.
   * @throws InvalidP7CException the exception thrown.
   * @throws CertificateChainException the exception thrown.
   */
  private X509Certificate getDelegate() throws InvalidP7CException, CertificateChainException
  {
    // The delegate is parsed once and then cached. A failure leaves it null, so the next call
    // parses again.
    if (m_X509Delegate == null)
    {
      try 
      {
        CertificateFactory cf = new CertificateFactory();
        java.util.Collection<?> collection = cf.engineGenerateCertificates(new ASN1InputStream(getRawData()));
        
        Object[] objects = collection.toArray();
        X509Certificate[] asn1Certs = new X509Certificate[objects.length];

        for (int i = 0; i < objects.length; i++)
        {
          asn1Certs[i] = (X509Certificate) objects[i];
        }
        
        // The delegate is the first certificate in parse order. An empty collection raises
        // ArrayIndexOutOfBoundsException here, which is caught below and reported as
        // InvalidP7CException.
        m_X509Delegate = asn1Certs[0];
      }
      catch (CertificateParsingException e)
      {
        LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "CertificateException occurred in ABRCertificateChain: " + e);
        throw new InvalidP7CException(e);
      }
      catch (CertificateException e)
      {
        LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "CertificateException occurred in ABRCertificateChain: " + e);
        throw new InvalidP7CException(e);
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
        LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "CertificateException occurred in ABRCertificateChain, parsed certificate collection is empty: " + e);
        throw new InvalidP7CException(e);
      }
    }
    
    return m_X509Delegate;
  }
  
  /**
   * Gets the certificates.
   * @return the certificates.
   * @throws InvalidP7CException the exception thrown.
   * @throws CertificateChainException the exception thrown.
   */
  private X509Certificate[] getCerts() throws InvalidP7CException, CertificateChainException
  {
    // The chain is cached after the first successful parse. A failure leaves it null, so the next
    // call retries.
    if (m_certs == null)
    {
      try
      {
        m_certs = CryptoUtils.getCertificateChain(getRawData());
      }
      catch (IOException e)
      {
        LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "IOException occurred in ABRCertificateChain: " + e);
        throw new InvalidP7CException(e);
      }
      catch (CertificateException e)
      {
        LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "CertificateException occurred in ABRCertificateChain: " + e);
        throw new InvalidP7CException(e);
      }
    }
    
    return m_certs;
  }

  /**
   * Create an P7C object based on raw data.
   * @param raw_certificate_file Raw data of the P7C file.
   */
  public P7C(byte[] raw_certificate_file)
  {
    m_rawData = raw_certificate_file;
  }
  
  /**
   * Determines the user certificate, i.e. the first certificate of the chain.
   * @return the certificate.
   * @throws CertificateChainException the exception thrown.
   * @throws InvalidP7CException the exception thrown.
   */
  public X509Certificate getX509UserCertificate() throws CertificateChainException, InvalidP7CException
  {
    return getCerts()[0];
  }
  
  /**
   * Gets the whole certificate chain.
   * @return the certificate chain.
   * @throws CertificateChainException the exception thrown.
   * @throws InvalidP7CException the exception thrown.
   */
  public X509Certificate[] getX509CertificateChain() throws CertificateChainException, InvalidP7CException
  {
    return getCerts();
  }
  
  /**
   * Get the raw data which was used to create this object.
   * @return Raw data which was used to create this object.
   */
  public byte[] rawData()
  {
    // This returns the held array itself, so changes made by the caller change this object's data.
    return m_rawData;
  }
  
  /**
   * Gets the X.509 delegate.
   * @return the X.509 delegate.
   * @throws CertificateChainException the exception thrown.
   * @throws InvalidP7CException the exception thrown.
   */
  public X509Certificate getX509Delegate() throws CertificateChainException, InvalidP7CException
  {
    return getDelegate();
  }
  
  /**
   * Get a copy of this object built from a copy of the raw data.
   * @return a copy of this object.
   * @throws CertificateChainException the exception thrown.
   */
  public P7C copy() throws CertificateChainException
  {
    // The clone gives the new object its own array. Cached certificates are not carried over, so
    // the copy parses again on demand.
    return new P7C((byte[]) getRawData().clone());
  }
}
