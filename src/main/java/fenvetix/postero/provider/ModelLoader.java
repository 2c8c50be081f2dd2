/*
 * Parses a mesh from a raw Android resource into vertex, normal and texture-coordinate arrays. The
 * text is a list of comma-separated nodes, each a letter followed by a number. V, N and T give
 * counts that size the arrays, while v, n and t append values in order. All the work happens in
 * the constructor. A getter returns null if its header never appeared.
 */
package fenvetix.postero.provider;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ModelLoader {
    private float[] _verts;
    public float[] getVerts() {
        return _verts;
    }
    private float[] _normals;
    public float[] getNormals() {
        return _normals;
    }
    private float[] _uvs;
    public float[] getUVs() {
        return _uvs;
    }

    public ModelLoader(Context context, int resID){
        try{

            //read the resource file
            InputStream inputStream = context.getResources().openRawResource(resID);

            String ret = "";

            try {
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = reader.readLine();

                while(line != null){
                    sb.append(line).append('\n');
                    line = reader.readLine();
                }

                ret = sb.toString();
            }finally {
                inputStream.close();
            }

            //comma separated nodes: V/N/T give counts, v/n/t give values
            String[] nodes = ret.split(",");
            int nv =0;
            int nn =0;
            int nt =0;
            // For example, "V2,v0,v1,v2,v3,v4,v5" allocates 2*3 = 6 floats and fills them in
            // order. Only the first header of each kind allocates.
            for(String node : nodes){
                String cmd = node.substring(0, 1);
                // One-character nodes are skipped. An empty node, such as one from ",,", throws in
                // substring, and the outer catch then stops parsing with the arrays partly filled.
                if(cmd==null || cmd.length()!=1 || node.length()<=1)
                    continue;
                if(cmd.equals("V") && _verts== null)
                    _verts = new float[Integer.parseInt(node.substring(1, node.length()))*3];
                else if(cmd.equals("N") && _normals==null)
                    _normals = new float[Integer.parseInt(node.substring(1, node.length()))*3];
                else if(cmd.equals("T") && _uvs==null)
                    _uvs = new float[Integer.parseInt(node.substring(1, node.length()))*2];
                else{
                    // The number is parsed before the letter is checked, so a bad number stops
                    // parsing even for an unknown letter. A value that comes before its header
                    // hits a null array and also stops parsing.
                    Float f = Float.parseFloat(node.substring(1, node.length()));
                    if(cmd.equals("v")){
                        _verts[nv++] = f;
                    }else if(cmd.equals("n")){
                        _normals[nn++] = f;
                    }else if(cmd.equals("t")){
                        _uvs[nt++] = f;
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
