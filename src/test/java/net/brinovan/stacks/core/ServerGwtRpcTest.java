/*
 * Drives the server's GWT-RPC endpoint with hand-written request payloads. Before the server
 * starts, the test copies the repository's static folder into the server's directory and writes a
 * serialization policy file named after STRONG_NAME. The calls then send that name in
 * X-GWT-Permutation so the server can find the policy. The test reads the peer group, stores a
 * signed update, has a badly signed update refused, and reads the group again to see that the
 * accepted update was kept.
 */
package net.brinovan.stacks.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;

import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.SerializationPolicyLoader;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;

import net.brinovan.stacks.core.shared.dto.PeerGroup;
import net.brinovan.stacks.core.shared.dto.ex.SignatureException;
import net.brinovan.stacks.core.shared.security.Signer;
import uk.co.alrotro.wtm.WtmProcess;

/**
 * GWT-RPC calls to /gwtstacks/rpc, with a serialization policy that the
 * test puts where the compiled client would, under the static directory's targetr/gwtstacks/.
 */
public class ServerGwtRpcTest {

    /**
     * Used both as the policy file's base name and as the permutation header, so the two must
     * match.
     */
    private static final String STRONG_NAME = "0123456789ABCDEF0123456789ABCDEF";

    @Test(timeout = 120000)
    public void rpcCallsAreAnsweredAndAnUpdatedPeerGroupIsKept() throws Exception {
        ServerProcess server = new ServerProcess();
        Path statics = new File(server.dir, "static").toPath();
        // Files.walk gives each directory before its contents, so every target directory exists
        // before files are copied into it.
        try (Stream<Path> paths = Files.walk(new File("static").toPath())) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = statics.resolve(new File("static").toPath().relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // as a compiled client's policy: the DTO and the exceptions that the service declares
        String rpc = policyLine(PeerGroup.class) + policyLine(SignatureException.class)
                + policyLine(Exception.class) + policyLine(Throwable.class);
        // The first policy line has the form "name, true, true, true, true, name/crc, crc".
        // Splitting on ", " puts "PeerGroup's name/crc" at index 5, which is the type id the
        // update payload needs.
        String peerGroupType = rpc.split(", ")[5];
        Files.createDirectories(statics.resolve("targetr/gwtstacks"));
        Files.write(statics.resolve("targetr/gwtstacks/" + STRONG_NAME + ".gwt.rpc"),
                rpc.getBytes(StandardCharsets.UTF_8));

        // This -staticDir comes after the default one that start() passes, so the copy holding the
        // policy is served.
        server.start("-staticDir", statics.toString());
        try {
            // The first three string-table entries of every call: the module base URL, the strong
            // name and the service interface.
            String head = "http://127.0.0.1:" + server.port + "/gwtstacks/|" + STRONG_NAME + "|"
                    + "net.brinovan.stacks.core.shared.gwt.GwtStacks|";
            // "7|0|4" gives protocol version 7, no flags and four strings. "1|2|3|4|0" points at
            // those strings and passes no parameters.
            assertTrue(call(server, "7|0|4|" + head + "getPeerGroup|1|2|3|4|0|").startsWith("//OK["));

            PeerGroup group = new PeerGroup();
            group.port = WtmProcess.freePort();
            group.multicastTtl = 3;
            group.label = "Lobby";
            String signature = Signer.sign(group, "changeme!");
            // fields in name order: evaluator, inception, label, multicastGroup, multicastTtl, newPassphrase, port
            String update = "7|0|8|" + head + "updatePeerGroup|" + peerGroupType + "|java.lang.String/2004016611|"
                    + signature + "|Lobby|1|2|3|4|2|5|6|5|0|A|8|0|3|0|" + group.port + "|7|";
            // That update carries eight strings: the head's three, the method, the PeerGroup type,
            // String, the signature and the label.
            assertTrue(call(server, update).startsWith("//OK["));
            // Replacing the signature with "00" leaves the group unchanged but makes it fail to
            // verify. The server must answer with //EX and name SignatureException.
            String refused = call(server, update.replace(signature, "00"));
            assertTrue(refused, refused.startsWith("//EX[") && refused.contains(SignatureException.class.getName()));
            String after = call(server, "7|0|4|" + head + "getPeerGroup|1|2|3|4|0|");
            // The refused call must not have changed anything, so the values read back are those
            // of the signed update: its port, TTL 3 and the label "Lobby".
            assertTrue(after, after.startsWith("//OK[" + group.port + ",0,3,0,2,\"A\",0,") && after.contains("\"Lobby\""));
        } finally {
            server.stop();
            server.delete();
        }
    }

    /** className, field serializable, instantiable (server, then client), typeId, signature */
    private static String policyLine(Class<?> c) throws Exception {
        // The two %s slots take the type id and the signature, in the last two columns of a policy
        // line.
        String line = c.getName() + ", true, true, true, true, %s, %s\n";
        // A throwaway one-line policy with placeholder values, loaded only so that the signature
        // can be computed for a class the policy lists.
        SerializationPolicy policy = SerializationPolicyLoader.loadFromStream(
                new ByteArrayInputStream(String.format(line, "x", "0").getBytes(StandardCharsets.UTF_8)), null);
        String crc = SerializabilityUtil.getSerializationSignature(c, policy);
        // The real line uses "name/crc" as the type id and the crc as the signature.
        return String.format(line, c.getName() + "/" + crc, crc);
    }

    private static String call(ServerProcess server, String payload) throws Exception {
        // Every call goes to the same servlet path. Only the payload changes from one call to the
        // next.
        ServerProcess.Response r = server.request("POST", "/gwtstacks/rpc", "text/x-gwt-rpc; charset=utf-8",
                payload.getBytes(StandardCharsets.UTF_8), "X-GWT-Permutation: " + STRONG_NAME);
        return r.body();
    }
}
