/*
 * Configures the ad view library once the backend allows it: the permission callback reads the
 * MDMAdServerConfig.xml asset with XPath and keeps the children of the first config element in a
 * static field. It then hands the value attribute of the server child to SASAdView as the base
 * URL. Parsing has to come first, since getBaseUrl only reads the stored nodes and never touches
 * the asset.
 */
package br.com.quadevo.mdm.libs.android.ad;

import android.content.Context;
import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.MDMCore;
import br.com.quadevo.mdm.libs.android.core.http.PermissionResponse;

import com.smartadserver.android.library.ui.SASAdView;

import java.io.IOException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class MDMAd {

    /**
     * Children of the first config element. It stays null when the asset cannot be opened or the
     * expression fails, and each successful parse replaces it.
     */
    private static NodeList nodes;

    public static void start(final Context applicationContext){

        MDMCore.askBackendPermissionToStartService(applicationContext, new PermissionResponse() {
            @Override
            public void onFinished(Boolean canRun) {

                if(canRun){

                    parseConfigXML(applicationContext);
                    startAdServerModule();

                }

            }
        });

    }

    private static void parseConfigXML(Context context) {

        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        String expression = "//config";
        InputSource source;

        try{
            source = new InputSource(context.getAssets().open("MDMAdServerConfig.xml"));
        }catch (IOException ioError){

            Log.e("parseConfigXML", "Configuration file MDMAdServerConfig.xml does not exists or is invalid. To start Smart ADs suport MDMAdServerConfig.xml file must be configured correctly", ioError);
            return;

        }

        try{

            nodes = ((NodeList) xpath.evaluate(expression, source, XPathConstants.NODESET)).item(0).getChildNodes();

        } catch (XPathExpressionException e) {

            Log.e("parseConfigXML", "Error parsing XML: ", e);
        } finally {

            try{
                // The asset stream is closed whether evaluation succeeded or not; an error on
                // close is ignored.
                source.getByteStream().close();
            }catch (IOException ignored){ }
        }

    }

    private static void startAdServerModule() {

        SASAdView.setBaseUrl(getBaseUrl());

    }

    private static String getBaseUrl(){

        if(nodes != null){
            // Returns the value attribute of the first child named server; without parsed nodes or
            // such a child the result is an empty string.
            for(int i = 0; i < nodes.getLength(); i++){

                if(nodes.item(i) != null && nodes.item(i).getNodeName().equals("server")){

                    return nodes.item(i).getAttributes().getNamedItem("value").getNodeValue();

                }

            }
        }

        return "";
    }

}
