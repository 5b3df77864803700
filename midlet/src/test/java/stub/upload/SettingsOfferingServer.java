package stub.upload;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Test helper: the upload stand-in whose weekly check also offers application settings (upload.cap.time=72). */
public class SettingsOfferingServer extends UploadServer {

    public SettingsOfferingServer(File folder) {
        super(folder, null, null);
    }

    @Override
    Reply ancillary(String base, String rest, Map<String, String> params, String userAgent) {
        if (rest.endsWith("/appsettings.properties")) {
            return new Reply(200, "upload.cap.time=72\n");
        }
        Reply reply = super.ancillary(base, rest, params, userAgent);
        String config = new String(reply.body, StandardCharsets.UTF_8);
        return rest.indexOf('/') != -1 ? reply : new Reply(200, config.replace("</sncConfig>",
                "<appSettings>" + base + "/ancillary/" + rest + "/appsettings.properties</appSettings></sncConfig>"));
    }
}
