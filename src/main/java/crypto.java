/*
 * Produces an encoded PKCS#7/CMS SignedData message using BouncyCastle ASN.1 types. gen hands the
 * input stream to toSignerInfo, which hashes it with SHA-1, puts the hash, the content type and
 * the current time into DER-encoded signed attributes, and RSA-signs those attributes. gen then
 * wraps that single SignerInfo and the X.509 entries of the given chain into a ContentInfo and
 * returns its bytes. The embedded content is left absent, so the data itself is not carried.
 * validateCert separately checks a certificate's validity period and extended key usage, and the
 * static algorithm identifiers and OIDs are shared by every call.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

public class crypto
{
    /**
     * Each list element must be a DEREncodable, otherwise the cast throws ClassCastException; an
     * empty list gives an empty set.
     */
    private static ASN1Set createBerSetFromList(List itervec) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for(Iterator i=itervec.iterator(); i.hasNext();)
            v.add((DEREncodable) i.next());
        return new BERSet(v);
    }
    /**
     * Same as the BER variant, but a DER set is written with its elements sorted by their
     * encodings.
     */
    private static ASN1Set createDerSetFromList(List itervec) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for(Iterator i=itervec.iterator(); i.hasNext();)
            v.add((DEREncodable)i.next());
        return new DERSet(v);
    }
    /**
     * Parses one ASN.1 object; both a null encoding and an IOException from parsing yield null.
     */
    private static DERObject makeObj(byte[] encoding) {
        if(encoding == null)
            return null;
        try {
            ByteArrayInputStream bIn = new ByteArrayInputStream(encoding);
            ASN1InputStream aIn = new ASN1InputStream(bIn);
            return aIn.readObject();
        }catch(IOException e){return null;}
    }
    /**
     * Without parameters the identifier carries an explicit ASN.1 NULL, which is how the RSA and
     * SHA-1 identifiers below are built.
     */
    private static AlgorithmIdentifier makeAlgId(String oid,byte[] params){
        if(params!=null)
            return new AlgorithmIdentifier(new DERObjectIdentifier(oid),makeObj(params));
        else
            return new AlgorithmIdentifier(new DERObjectIdentifier(oid),new DERNull());
    }
    /**
     * A null table gives null rather than an empty set.
     */
    protected ASN1Set getAttributeSet(AttributeTable attr){
        if(attr!=null)
            return new DERSet(attr.toASN1EncodableVector());
       return null;
   }

    public static final String DIGEST_SHA1 = OIWObjectIdentifiers.idSHA1.getId();
    public static final String DATA = PKCSObjectIdentifiers.data.getId();
    public static final String ENCRYPTION_RSA = PKCSObjectIdentifiers.rsaEncryption.getId();
    public static final DERObjectIdentifier contentType = PKCSObjectIdentifiers.pkcs_9_at_contentType;
    public static final DERObjectIdentifier messageDigest = PKCSObjectIdentifiers.pkcs_9_at_messageDigest;
    public static final DERObjectIdentifier signingTime = PKCSObjectIdentifiers.pkcs_9_at_signingTime;
    /**
     * Used twice: as the value of the content-type attribute and as the content type of the
     * SignedData's embedded ContentInfo.
     */
    private static DERObjectIdentifier contentTypeOID=new DERObjectIdentifier(DATA);
    /**
     * Both identifiers are built once and reused in every SignerInfo; AlgDig is also the single
     * entry in gen's digestAlgorithms set.
     */
    private static AlgorithmIdentifier AlgEnc=makeAlgId(ENCRYPTION_RSA,null);
    private static AlgorithmIdentifier AlgDig=makeAlgId(DIGEST_SHA1,null);
    private static String Alg_Sign="SHA1withRSA";
    private static String Alg_Dige="SHA1";
    /**
     * Consumes and closes dataStream. The private key signs the encoded attribute set, not the raw
     * data, and the certificate only supplies the issuer and serial that identify the signer.
     */
    private static SignerInfo toSignerInfo(X509Certificate cert,PrivateKey priv,InputStream dataStream)throws Exception{
        int inputLength=0;
        Signature sig= Signature.getInstance(Alg_Sign);
        MessageDigest digest=MessageDigest.getInstance(Alg_Dige);
        sig.initSign(priv);

        BufferedInputStream inputBuffer;
        ASN1Set unAuth=null;


        inputBuffer=new BufferedInputStream(dataStream);
        byte[] buf=new byte[1024];
        int read;
        // Reads to end of stream in 1024-byte chunks; only the digest sees the data, never the
        // Signature object.
        while((read=inputBuffer.read(buf))!=-1){
            inputLength+=read;
            digest.update(buf,0,read);
        }
        inputBuffer.close();
        System.out.println("AX: input length: "+inputLength);

        // SHA-1 always gives 20 bytes here, which becomes the messageDigest attribute.
        byte[] hash=digest.digest();
        System.out.println("AX: digest hash length: "+Integer.toString(hash.length));
        // The messageDigest attribute binds the signature to the content hash; signingTime comes
        // from the local clock at call time.
        Attribute[] attrs=new Attribute[]{
                new Attribute(contentType,new DERSet( contentTypeOID)),
                new Attribute(signingTime,new DERSet(new Time(new Date()))),
                new Attribute(messageDigest,new DERSet(new DEROctetString(hash))),
        };

        ASN1Set sAttr=new DERSet(attrs);

        // the signature covers the DER encoding of the signed attributes
        ByteArrayOutputStream bOut=new ByteArrayOutputStream();
        // The same sAttr object that is signed here is stored in the SignerInfo, so the attributes
        // carried in the message match the signed bytes.
        new DEROutputStream(bOut).writeObject(sAttr);
        sig.update(bOut.toByteArray());
        byte[] signB=sig.sign();
        System.out.println("AX: signature length: "+Integer.toString(signB.length));
        DEROctetString signature=new DEROctetString(signB);
        // Issuer and serial are read from the parsed to-be-signed part of the certificate to build
        // the IssuerAndSerialNumber.
        ByteArrayInputStream inStream = new ByteArrayInputStream(cert.getTBSCertificate());
        TBSCertificateStructure tbsStruct = TBSCertificateStructure.getInstance(new ASN1InputStream(inStream).readObject());
        IssuerAndSerialNumber iAs=new IssuerAndSerialNumber( tbsStruct.getIssuer(),tbsStruct.getSerialNumber().getValue());
        // unAuth stays null, so the SignerInfo has no unsigned attributes.
        return new SignerInfo(new SignerIdentifier(iAs),AlgDig,sAttr,AlgEnc,signature,unAuth);
    }

    /**
     * Returns false if the certificate is expired or not yet valid, or if it has an extended key
     * usage extension lacking email protection; a certificate without that extension passes. Any
     * exception is printed and reported as false.
     */
    static boolean validateCert(X509Certificate cert){
        try{
            cert.checkValidity();
            List extendedKey = cert.getExtendedKeyUsage();
            if(extendedKey!=null){
                if(!extendedKey.contains(KeyPurposeId.id_kp_emailProtection.getId()))
                        return false;
            }
        }
        catch(Exception e){
            System.out.println("Problem validating certificate: "+e.toString());
            return false;
        }
        return true;
    }

    /**
     * Builds a message with one signer. The signing certificate is only included in the
     * certificate set if it also appears in certChain.
     */
    static byte[] gen( X509Certificate signcert,
                PrivateKey key,
                        Certificate[] certChain,
                InputStream in)
            throws Exception
    {
        ASN1EncodableVector digestAlgs=new ASN1EncodableVector();
        digestAlgs.add(AlgDig);

        ASN1EncodableVector signerInfos=new ASN1EncodableVector();

        SignerInfo sinfo=toSignerInfo(signcert,key,in);
        signerInfos.add(sinfo);

        ArrayList certList = new ArrayList();
        // Entries that are not X509Certificate are skipped; the rest are re-parsed from their DER
        // encoding into BouncyCastle structures.
        for( int i = 0; i < certChain.length; i++ )
            if( certChain[i] instanceof X509Certificate )
                certList.add(X509CertificateStructure.
                        getInstance(ASN1Object.fromByteArray(((X509Certificate)certChain[i]).getEncoded())));
        ArrayList crlList=new ArrayList();

        ASN1Set  certificates=createBerSetFromList(certList);
        // The CRL set is built from an empty list, so it is always empty.
        ASN1Set  certrevlist=createBerSetFromList(crlList);
        // A null content makes the SignedData carry only the data content type, without the data
        // itself.
        ContentInfo encInfo =new ContentInfo(contentTypeOID,null);
        SignedData sd = new SignedData(new DERSet(digestAlgs),
                encInfo,
                certificates,
                certrevlist,
                new DERSet(signerInfos));
        ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.signedData,
                sd);
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        ASN1OutputStream dOut=new ASN1OutputStream(bOut);

        // ASN1OutputStream can write the BER sets used for certificates and CRLs.
        dOut.writeObject(contentInfo);
        return bOut.toByteArray();

    }
    // verification is not implemented; no signature is reported as valid
    static boolean verify(InputStream data,byte[] signaturepassed){
        return false;
    }


}
