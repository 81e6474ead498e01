/*
 * Streams a permissions JSON response through a Jackson parser and turns it into MasterAccount
 * objects, each carrying its permission strings and its PreflightPublication list. The public
 * method opens and closes the parser and converts JSON syntax errors into IOException. Each
 * private method consumes exactly one JSON structure and leaves the parser on that structure's
 * closing token, which is what lets the caller's loop carry on with the next token. Entities are
 * created through the injected EntityFactory, and any record missing an id or title is dropped
 * without notice.
 */
package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.preflight.MasterAccount;
import com.briviza.services.portfolio.model.preflight.PreflightPublication;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AmasParser
{
    @Inject EntityFactory _entityFactory;
    @Inject JsonFactory _jsonFactory;

    @Inject
    public AmasParser()
    { }

    /**
     * @param response the InputStream wanted
     * @return MasterAccount groups in a ArrayList
     * @throws IOException
     */
    public ArrayList<MasterAccount> parsePermissionResponse(InputStream response) throws IOException
    {
        JsonParser jp = null;
        ArrayList<MasterAccount> masterAccounts;

        try
        {
            // After this nextToken the parser sits on the root token, normally START_OBJECT, and
            // the helper advances from there.
            jp = _jsonFactory.createParser(response);
            jp.nextToken();

            masterAccounts = _parsePermissionResponse(jp);

            jp.close();
        }
        catch (JsonParseException e)
        {
            // Only syntax errors are wrapped here; other IOExceptions from reading the stream
            // propagate unchanged. The finally block closes the parser in every case and swallows
            // any failure from close.
            DpsLog.d(DpsLogCategory.PARSING, e);
            throw new IOException("Json parsing error : " + e.getMessage());
        }
        finally
        {
            if (jp != null)
            {
                try
                {
                    jp.close();
                }
                catch (IOException ignored)
                {}
            }
        }

        return masterAccounts;
    }

    /**
     * Get permission and Links
     *
     * @param jp the jsonParser
     * @throws IOException if an IO error occurs
     */
    private ArrayList<MasterAccount> _parsePermissionResponse(JsonParser jp) throws IOException
    {
        ArrayList<MasterAccount> masterList = new ArrayList<>();
        JsonToken token;
        // Only the first field of the root object is examined. If it is not masters, an empty list
        // is returned, even if masters appears later in the object.
        jp.nextToken(); // go in first child

        if ("masters".equals(jp.getText()))
        {
            jp.nextToken(); // go on start array

            // Each pass starts on a master's START_OBJECT and the inner loop stops on its
            // END_OBJECT, so the next nextToken yields either the following master or the array's
            // END_ARRAY.
            while (jp.nextToken() != JsonToken.END_ARRAY)
            {
                String id = null;
                String title = null;
                ArrayList<PreflightPublication> publications = null;
                ArrayList<String> permissions = null;

                while (jp.nextToken() != JsonToken.END_OBJECT)
                {
                    token = jp.getCurrentToken();

                    if (token == JsonToken.FIELD_NAME)
                    {
                        String fieldName = jp.getCurrentName();

                        // This moves onto the field's value so the branches below can read it. For
                        // an unknown object or array value, skipChildren jumps to its closing
                        // token; for a scalar value it does nothing.
                        jp.nextToken();

                        if ("id".equals(fieldName))
                        {
                            // Field "id"
                            id = jp.getText();
                        }
                        else if ("title".equals(fieldName))
                        {
                            // Field "title"
                            title = jp.getText();
                        }
                        else if ("permissions".equals(fieldName))
                        {
                            // Field "permissions"
                            permissions = _parsePermissions(jp);
                        }
                        else if ("publications".equals(fieldName))
                        {
                            // Field "publications"
                            publications = _parsePublications(jp);
                        }
                        else
                        {
                            jp.skipChildren();
                        }
                    }
                    else if (token == JsonToken.START_ARRAY)
                    {
                        jp.skipChildren();
                    }
                    else if (token == JsonToken.START_OBJECT)
                    {
                        jp.skipChildren();
                    }
                }

                // Add the master to our list if mandatory fields are set.
                if (id != null && title != null)
                {
                    // Add the Master
                    masterList.add(_entityFactory.createMasterAccount(id, title, permissions, publications));
                }
            }
        }

        // Example: {"masters":[{"id":"a","title":"T"},{"id":"b"}]} yields one MasterAccount, for
        // a, with null permissions and publications because those fields were absent. The second
        // entry has no title and is dropped.
        return masterList;
    }

    /**
     * Parse the publications
     *
     * @param jp the jsonParser
     * @return publication list
     * @throws IOException if an IO error occurs
     */
    private ArrayList<PreflightPublication> _parsePublications(JsonParser jp) throws IOException
    {
        JsonToken token;
        // Publications representation
        ArrayList<PreflightPublication> publications = new ArrayList<>();

        // Entered with the parser on the publications START_ARRAY and returns with it on the
        // matching END_ARRAY, leaving the master's inner loop to read its next field.
        while (jp.nextToken() != JsonToken.END_ARRAY)
        {
            String id = null;
            String name = null;
            String title = null;
            String producerId = null;
            ArrayList<String> permissions = null;
            Map<String, String> links = null;

            while (jp.nextToken() != JsonToken.END_OBJECT)
            {
                token = jp.getCurrentToken();

                if (token == JsonToken.FIELD_NAME)
                {
                    String fieldName = jp.getCurrentName();

                    jp.nextToken();

                    if ("id".equals(fieldName))
                    {
                        // Field "id"
                        id = jp.getText();
                    }
                    else if ("title".equals(fieldName))
                    {
                        // Field "title"
                        title = jp.getText();
                    }
                    else if ("name".equals(fieldName))
                    {
                        // Field "name"
                        name = jp.getText();
                    }
                    else if ("permissions".equals(fieldName))
                    {
                        // Field "permissions"
                        permissions = _parsePermissions(jp);
                    }
                    else if ("_links".equals(fieldName))
                    {
                        // Field "_links"
                        links = _parseLinks(jp);
                    }
                    else
                    {
                        jp.skipChildren();
                    }
                }
                else if (token == JsonToken.START_ARRAY)
                {
                    jp.skipChildren();
                }
                else if (token == JsonToken.START_OBJECT)
                {
                    jp.skipChildren();
                }
            }

            // Publications without an id or title are skipped. For kept publications, name,
            // permissions and producerId may still be null.
            if (id != null && title != null)
            {
                // In the AMAS services, the links is not a real list.
                // So I get the value directly on the link I want
                if (links != null)
                {
                    // Only the producer link is used, and only its href. For example,
                    // "_links":{"producer":{"href":"p1"}} gives producerId p1, while a missing
                    // producer entry leaves it null.
                    producerId = links.get("producer");
                }

                PreflightPublication publication = _entityFactory.createPreflightPublication(id, title, name, producerId, permissions);

                publications.add(publication);
            }
        }

        return publications;
    }

    /**
     * Parse the Links, the links is not a real list, some are considered like $
     *
     * @param jp The JSON parser
     * @return The map of links
     * @throws IOException If an exception occurs during parsing
     */
    private Map<String, String> _parseLinks(JsonParser jp) throws IOException
    {
        Map<String, String> links = new HashMap<>();

        // Entered on the _links START_OBJECT. Each pass reads one link name, then the inner loop
        // walks that link's own object, so each link value is expected to be an object.
        while (jp.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldName = jp.getCurrentName();
            String key = fieldName;
            String value = null;

            // Steps from the link name onto the START_OBJECT of its value.
            jp.nextToken();

            while (jp.nextToken() != JsonToken.END_OBJECT)
            {
                fieldName = jp.getCurrentName();

                jp.nextToken();

                if ("href".equals(fieldName))
                {
                    // Field href
                    value = jp.getText();
                }
                else
                {
                    jp.skipChildren();
                }
            }

            // Links that lack an href are left out of the map, and a repeated link name replaces
            // the earlier value.
            if (value != null)
            {
                links.put(key, value);
            }
        }

        return links;
    }

    /**
     * Parse the permissions
     *
     * @param jp the jsonParser
     * @return String list
     * @throws IOException if an IO error occurs
     */
    private ArrayList<String> _parsePermissions(JsonParser jp) throws IOException
    {
        JsonToken token;
        ArrayList<String> permissionList = new ArrayList<>();

        // Entered on the permissions START_ARRAY, and only string elements are kept, so ["read",
        // 5, "write"] yields [read, write].
        while (jp.nextToken() != JsonToken.END_ARRAY)
        {
            token = jp.getCurrentToken();

            if (token == JsonToken.VALUE_STRING)
            {
                permissionList.add(jp.getValueAsString());
            }
        }

        return permissionList;
    }
}
