/*
 * Turns server error responses into user-facing message text looked up in the raw XML resource
 * errorcodes, whose error elements carry an id attribute and hold the message as text content.
 * Both public methods re-parse that resource through getDom on every call and query it with XPath.
 * When no entry matches, they fall back to the general error string from the app resources. Plain
 * API responses are matched by message ids, token responses by their error message and description
 * fields. The handler holds only the Context it was built with, used for resources.
 */
package de.renmeno.accountlibrary.utils;

import android.content.Context;
import android.util.Log;

import de.renmeno.accountlibrary.R;
import de.renmeno.accountlibrary.apis.IdentityApi.Enums.CallType;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.MessageModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.ResponseModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.TokenResponseModel;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ErrorcodeHandler {

    private Context mContext;
    /**
     * Only the plain response path strips this two-character sequence from the end of the found
     * text.
     */
    private final String NEWLINE = "\r\n";

    public ErrorcodeHandler(Context context){
        mContext = context;
    }

    /**
     * Messages are searched in two passes: first only ids of 100999 and up, then all ids in list
     * order. For ids [400, 101005] where both exist in the XML, the text for 101005 is returned
     * even though it comes second; if 101005 had no entry, the text for 400 would be used.
     */
    public String retrieveMessageForResponse(ResponseModel responseModel, CallType calltype){

        Document document = getDom();

        XPath xPath =  XPathFactory.newInstance().newXPath();

        String filename = calltype.toString().toLowerCase();
        String errorstring = "";


        for(MessageModel message : responseModel.Messages){
            int errorcode = message.Id;

            //Identity errors have codes >= 100999 and are preferred
            if(errorcode <100999){
                continue;
            }
            NodeList nodes = null;
            try {
                // The integer id is inlined into the expression, and only the first matching error
                // element is used.
                String expression = "/errorcodes/error[@id='" + errorcode + "']";
                nodes = (NodeList) xPath.evaluate(expression, document.getDocumentElement(), XPathConstants.NODESET);
                if(nodes.getLength() > 0) {
                    errorstring = ((Element) nodes.item(0)).getTextContent();
                    break;
                }
            } catch (XPathExpressionException e) {
                // A failed evaluation is logged and that message is skipped, so the loop continues
                // with the next id.
                Log.d("ErrorcodeHandler", e.getMessage());
                e.printStackTrace();
            }
        }

        if(errorstring == ""){
            for(MessageModel message : responseModel.Messages){
                int errorcode = message.Id;

                NodeList nodes = null;
                try {
                    String expression = "/errorcodes/error[@id='" + errorcode + "']";
                    nodes = (NodeList) xPath.evaluate(expression, document.getDocumentElement(), XPathConstants.NODESET);
                    if(nodes.getLength() > 0) {
                        errorstring = ((Element) nodes.item(0)).getTextContent();
                        break;
                    }
                } catch (XPathExpressionException e) {
                    Log.d("ErrorcodeHandler", e.getMessage());
                    e.printStackTrace();

                }
            }

        }

        if(errorstring == ""){
            errorstring = mContext.getResources().getString(R.string.accountlibrary_IdentityApi_GeneralError);
        }

        //remove trailing \r\n
        if(errorstring.endsWith(NEWLINE)){
            // An entry ending in a carriage return and line feed loses just those two characters;
            // a lone trailing line feed is kept.
            errorstring = errorstring.substring(0, errorstring.length() - 2);
        }

        return errorstring;
    }

    /**
     * Looks first for an entry whose id equals the token error message and whose error_description
     * equals the description, then for one matching the id alone; no trailing newline is removed
     * on this path.
     */
    public String retrieveMessageForTokenResponse(TokenResponseModel responseModel, CallType calltype){
        Document document = getDom();
        String errorstring = "";

        XPath xPath =  XPathFactory.newInstance().newXPath();
        String filename = calltype.toString().toLowerCase();

        //server values are passed as XPath variables so quotes in them can't change the query
        final String errorMessage = String.valueOf(responseModel.getErrorMessage());
        final String errorDescription = String.valueOf(responseModel.getErrorDescription());
        xPath.setXPathVariableResolver(new XPathVariableResolver() {
            @Override
            public Object resolveVariable(QName variableName) {
                // Any variable other than description, here $id, resolves to the error message.
                return "description".equals(variableName.getLocalPart()) ? errorDescription : errorMessage;
            }
        });

        NodeList nodes = null;
        try {
            String expression = "/errorcodes/error[@id=$id and @error_description=$description]";
            nodes = (NodeList) xPath.evaluate(expression, document.getDocumentElement(), XPathConstants.NODESET);
            if(nodes.getLength() > 0) {
                errorstring = ((Element) nodes.item(0)).getTextContent();
            }
            if(nodes.getLength() <= 0) {
                expression = "/errorcodes/error[@id=$id]";
                nodes = (NodeList) xPath.evaluate(expression, document.getDocumentElement(), XPathConstants.NODESET);
                if(nodes.getLength() > 0) {
                    errorstring = ((Element) nodes.item(0)).getTextContent();
                }
            }

        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }

        if(errorstring == ""){
            errorstring = mContext.getResources().getString(R.string.accountlibrary_IdentityApi_GeneralError);
        }

        return errorstring;
    }

    /**
     * Opens the raw resource, parses it into a DOM and closes the stream in finally whether or not
     * parsing succeeded; parser and I/O errors are printed, not rethrown.
     */
    private Document getDom(){
        InputStream xmlFile = mContext.getResources().openRawResource(R.raw.errorcodes);
        Document document = null;

        DocumentBuilder builder = null;
        try {
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        try {
            document = builder.parse(new InputSource(xmlFile));
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                xmlFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        return document;
    }

}
