/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.support.contentdirectory;

import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

/**
 * Writes DIDL-Lite XML, the form in which Browse and Search results travel.
 */
public class DIDLParser {

    public String generate(DIDLContent content) {
        StringBuilder sb = new StringBuilder();
        sb.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"")
                .append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"")
                .append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (Container c : content.getContainers()) {
            sb.append("<container");
            attributes(sb, c);
            if (c.getChildCount() != null) {
                sb.append(" childCount=\"").append(c.getChildCount()).append('"');
            }
            sb.append('>');
            properties(sb, c);
            sb.append("</container>");
        }
        for (Item i : content.getItems()) {
            sb.append("<item");
            attributes(sb, i);
            sb.append('>');
            properties(sb, i);
            for (Res r : i.getResources()) {
                sb.append("<res protocolInfo=\"http-get:*:").append(escape(r.getMimeType().toString())).append(":*\"");
                if (r.getSize() != null) {
                    sb.append(" size=\"").append(r.getSize()).append('"');
                }
                sb.append('>').append(escape(r.getValue())).append("</res>");
            }
            sb.append("</item>");
        }
        return sb.append("</DIDL-Lite>").toString();
    }

    private static void attributes(StringBuilder sb, DIDLObject o) {
        // restricted is always written as 1 in this stub, whereas Cling writes each object's own
        // restricted flag.
        sb.append(" id=\"").append(escape(o.getId())).append("\" parentID=\"").append(escape(o.getParentID()))
                .append("\" restricted=\"1\"");
    }

    /**
     * Only title, creator and class are written in this stub, whereas Cling's parser also writes
     * the object's other properties.
     */
    private static void properties(StringBuilder sb, DIDLObject o) {
        sb.append("<dc:title>").append(escape(o.getTitle())).append("</dc:title>");
        if (o.getCreator() != null) {
            sb.append("<dc:creator>").append(escape(o.getCreator())).append("</dc:creator>");
        }
        sb.append("<upnp:class>").append(o.getClazz()).append("</upnp:class>");
    }

    /**
     * Escapes markup characters and drops characters that XML 1.0 does not allow.
     */
    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default:
                if (ch >= 0x20 && ch != 0xFFFE && ch != 0xFFFF || ch == '\t' || ch == '\n' || ch == '\r') {
                    sb.append(ch);
                }
            }
        }
        return sb.toString();
    }
}
