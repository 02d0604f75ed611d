package cryptix.asn1.lang;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * Stand-in for cryptix's ASN.1 SEQUENCE (cryptix is not served here): named components, coded in
 * the order they were added.
 */
public class ASNSequence extends ASNObject
{
    private final LinkedHashMap<String, ASNObject> components_ = new LinkedHashMap<String, ASNObject>();

    public void addComponent(String name, ASNObject c) { components_.put(name, c); }

    public ASNObject getComponent(String name) { return components_.get(name); }

    public ASN1Primitive encode() throws IOException
    {
        List<ASN1Encodable> parts = new ArrayList<ASN1Encodable>();
        for (ASNObject c : components_.values())
            parts.add(c.encode());
        return new DERSequence(parts.toArray(new ASN1Encodable[parts.size()]));
    }

    public void decode(ASN1Primitive p) throws IOException
    {
        ASN1Sequence seq = ASN1Sequence.getInstance(p);
        if (seq.size() != components_.size())
            throw new IOException("expected " + components_.size() + " components, found " + seq.size());
        int i = 0;
        for (ASNObject c : components_.values())
            c.decode(seq.getObjectAt(i++).toASN1Primitive());
    }
}
