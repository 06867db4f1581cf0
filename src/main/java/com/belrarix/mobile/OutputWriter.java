package com.belrarix.mobile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple java packaging of a json outputs structure
 */
public class OutputWriter {

    public static class Output {

        private String _function;
        private String _id;
        private String _field;
        private String _details;

        public String getFunction() { return _function; }
        public String getId() { return _id; }
        public String getField() { return _field; }
        public String getDetails() { return _details; }

        public Output(String function, String id, String field, String details) {
            _function = function;
            _id = id;
            _field = field;
            _details = details;
        }

    }

    public static class Outputs extends ArrayList<Output> {

        public Outputs(String outputs) throws JSONException {

            JSONArray jsonArray = new JSONArray(outputs);

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);

                String function = jsonObject.getString("f");
                String id = jsonObject.getString("id");
                String field = jsonObject.optString("field");
                // no details are passed on as null, so the generated call keeps its argument
                String details = jsonObject.optString("details", "null");

                add(new Output(function, id, field, details));

            }

        }

        /**
         * Add an output - but only if the function + id + field triplet is unique
         * @param output the output to add
         * @return true if it already exists and didn't get added, false if it was added
         */
        @Override
        public boolean add(Output output) {

            boolean found = false;

            // look through the existing outputs
            for (Output o : this) {
                // if the function and id are the same, and the field is the same too
                // then we have a duplicate output
                if (o.getFunction().equals(output.getFunction()) && o.getId().equals(output.getId())) {
                    String field = o.getField() != null ? o.getField() : "";
                    String newField = output.getField() != null ? output.getField() : "";
                    if (field.equals(newField)) {
                        found = true;
                        break;
                    }
                }

            }

            // if the item was not found then add it
            if (!found) super.add(output);

            return found;

        }

        public String getJavaScript(String event, String outputs) {

            String javaScript = "";

            for (Output output : this) {
                javaScript += output.getFunction() + "($.Event('" + event + "'),'" + output.getId() + "','" + output.getField() + "'," + output.getDetails() + "," + outputs + ",true);";
            }

            return javaScript;

        }

    }
}
