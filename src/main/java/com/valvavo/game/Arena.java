/*
 * Renders a 3D battlefield from per-frame JSON snapshots with libGDX. draw() picks and loads the
 * scene, follows the own unit with a tilted orthographic camera, then draws in this order: opaque
 * terrain and props, alpha-tested terrain and props, ground decals, morph-animated unit models and
 * additive effects. Meshes come from little-endian .mesh files decoded into Part objects. Each
 * Part owns its Mesh and loads its texture lazily, and Parts stay cached in the models and props
 * maps until idle sweeps or scene changes dispose them. A height grid read from the same file
 * feeds surface(), which places decals, units and picks on the terrain. project(), pick() and the
 * overlay methods all use the camera set up by the last draw().
 */
package com.valvavo.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * 3D 战场渲染器：加载 mesh 与贴图，绘制地形、物件、单位与地面特效，并为 HUD 提供投影与点选。
 */
final class Arena implements Disposable {
    /**
     * Side length of the main world in world units. Camera clamps keep a 400-unit margin inside
     * it, and surface() maps 0..MAP_SIZE onto the height grid. The terrain and lit fragment shader
     * strings repeat the same number literally for their edge mist, so the two must change
     * together.
     */
    private static final int MAP_SIZE = 14870;                 // 主世界地图边长（世界单位）
    /**
     * Set once in the constructor. It selects streamed terrain loading, the vertex-lit terrain
     * shader, RGB565 opaque textures, CPU pose interpolation, coarser non-hero animation
     * quantization and texture eviction for parts out of view.
     */
    private final boolean mobile;   // true=移动端

    /**
     * 每顶点光滑法线：累加未归一化的面法线后归一化，长度过小（含 NaN）一律退到 +Y。
     */
    private static float[] computeNormals(float[] pos, int floats, int count, short[] tris) {
        // Shared-normal variant without face flipping. Actor base poses and the byte-buffer Part
        // constructor use it; the streamed terrain path asks for up-oriented faces instead.
        return computeNormals(pos, floats, count, tris, false);
    }

    /**
     * Reads positions from the first three floats of each floats-wide record and reads triangle
     * indices as unsigned 16-bit values, so a part can address at most 65535 vertices. Each face
     * adds its raw cross product, so larger triangles weigh more in the shared average. The loop
     * bound ignores a trailing index group shorter than three.
     */
    private static float[] computeNormals(float[] pos, int floats, int count, short[] tris, boolean upOriented) {
        float[] nor = new float[count * 3];
        for (int base = 0; base + 2 < tris.length; base += 3) {
            int a = tris[base] & 0xffff, b = tris[base + 1] & 0xffff, c = tris[base + 2] & 0xffff;
            if (a >= count || b >= count || c >= count) continue;   // 坏索引兜底：宁缺毋错
            int ai = a * floats, bi = b * floats, ci = c * floats;
            float abx = pos[bi] - pos[ai], aby = pos[bi + 1] - pos[ai + 1], abz = pos[bi + 2] - pos[ai + 2];
            float acx = pos[ci] - pos[ai], acy = pos[ci + 1] - pos[ai + 1], acz = pos[ci + 2] - pos[ai + 2];
            float nx = aby * acz - abz * acy, ny = abz * acx - abx * acz, nz = abx * acy - aby * acx;
            // Worked case: a=(0,0,0), b=(1,0,0), c=(0,0,1) gives ab×ac=(0,-1,0). With upOriented
            // it becomes (0,1,0), so inconsistently wound terrain still averages toward the sky
            // instead of cancelling out.
            if (upOriented && ny < 0f) { nx = -nx; ny = -ny; nz = -nz; }
            for (int v : new int[]{a, b, c}) {
                nor[v * 3] += nx;
                nor[v * 3 + 1] += ny;
                nor[v * 3 + 2] += nz;
            }
        }
        for (int v = 0; v < count; v++) {
            int p = v * 3;
            float x = nor[p], y = nor[p + 1], z = nor[p + 2];
            float len = (float) Math.sqrt(x * x + y * y + z * z);
            // Vertices used by no valid triangle keep a zero sum and land in the fallback. A NaN
            // length also fails this comparison and takes the same +Y branch.
            if (len > 1e-6f) {
                nor[p] = x / len;
                nor[p + 1] = y / len;
                nor[p + 2] = z / len;
            } else {
                nor[p] = 0f;
                nor[p + 1] = 1f;
                nor[p + 2] = 0f;
            }
        }
        return nor;
    }

    /**
     * One drawable piece of a model. Terrain pieces own a static mesh plus bounds for culling.
     * Actor pieces keep byte-quantized keyframes and either rewrite a dynamic mesh on the CPU or
     * hand two decoded poses to the morph shader. One instance is shared by every unit that uses
     * the same model key.
     */
    private static final class Part implements Disposable {
        /**
         * Texture asset path; the loaders choose .png only when the matching .jpg is absent.
         */
        final String name;           // .jpg=不透明贴图；.png=带 alpha 走透明遍历
        final boolean opaque;
        final boolean terrain;
        final boolean clampUv;
        final boolean gpuMorph;      // 两帧顶点混合交给 shader
        final int vertexCount;
        final Mesh mesh;             // 地形与 CPU 插值角色用；GPU morph 角色为 null
        final BoundingBox bounds;    // 地形视锥剔除用
        // GPU morph 角色留用：索引
        final short[] indices;
        /**
         * Eight floats per vertex: x, y, z, nx, ny, nz, u, v. interpolate() rewrites only the
         * first three of each record.
         */
        final float[] vertices;      // CPU 插值角色：8 步长的 pos+normal+uv
        final float[] uvs;              // 角色稀疏形变：静态 UV
        final float[] normals;          // 角色基准姿态法线
        /**
         * Per vertex and axis, a decoded coordinate is low + step * (unsigned byte). For example,
         * low -10, step 0.1 and byte 200 give 10.
         */
        final float[] low, step;     // 角色形变帧的反量化参数
        /**
         * Indexed [keyframe][vertex*3+axis]; render() reads them as clips of four consecutive
         * frames.
         */
        final byte[][] poses;        // 角色 byte 量化形变帧
        /**
         * One slot per start pose. The end pose follows from the start pose inside its clip, so a
         * single cache index is enough.
         */
        final Mesh[] morphMeshes;    // GPU morph 按起始帧缓存的两帧网格
        /**
         * ensureTexture and render go through this reference, so a sharing part loads and binds
         * the owner's texture file, never its own name.
         */
        final Part textureOwner;     // 复用贴图的部件指向源部件；否则指自己
        Texture map;
        /**
         * Compared with Arena.tick by trimMemory, by draw's model sweep and by terrain eviction;
         * render() refreshes it.
         */
        int lastSeen;                // 上次渲染的 tick，长时间未见可卸贴图
        // 插值缓存：上次的帧对与量化相位
        private int cachedA = -1, cachedB = -1, cachedQ = -1;

        /** 地形构造：使用调用方算好的法线。 */
        Part(String name, boolean opaque, float[] verts, short[] indices, float[] vertexNormals, boolean clampUv) {
            // Expects five floats per input vertex (x, y, z, u, v) and three per normal, and
            // interleaves them into the eight-float layout. The static mesh's model-space bounds
            // are tested directly against the camera frustum, because terrain is drawn without a
            // model transform.
            this.name = name;
            this.opaque = opaque;
            this.terrain = true;
            this.clampUv = clampUv;
            this.gpuMorph = false;
            this.textureOwner = this;
            int count = verts.length / 5;
            vertexCount = count;
            float[] iv = new float[count * 8];
            for (int v = 0; v < count; v++) {
                int s = v * 5, d = v * 8, n = v * 3;
                iv[d] = verts[s];
                iv[d + 1] = verts[s + 1];
                iv[d + 2] = verts[s + 2];
                iv[d + 3] = vertexNormals[n];
                iv[d + 4] = vertexNormals[n + 1];
                iv[d + 5] = vertexNormals[n + 2];
                iv[d + 6] = verts[s + 3];
                iv[d + 7] = verts[s + 4];
            }
            mesh = new Mesh(true, count, indices.length,
                    VertexAttribute.Position(), VertexAttribute.Normal(), VertexAttribute.TexCoords(0));
            mesh.setIndices(indices);
            mesh.setVertices(iv);
            bounds = mesh.calculateBoundingBox();
            this.indices = null;
            vertices = null;
            uvs = null;
            normals = null;
            poses = null; low = null; step = null;
            morphMeshes = null;
        }

        /**
         * Consumes one part record from buffer at its current position: vertex and index counts, a
         * texture-source index for non-terrain parts, then the indices. After that come either
         * five-float terrain vertices, or UVs, low, step and keyframes byte poses. The position is
         * left at the start of the next record, so parts must be read in file order from a
         * little-endian buffer.
         */
        Part(String name, boolean opaque, ByteBuffer buffer, int keyframes, boolean terrain, boolean fpsProfile, Part[] siblings) {
            this.name = name;
            this.opaque = opaque;
            this.terrain = terrain;
            clampUv = terrain;
            int vc = buffer.getInt();
            int ic = buffer.getInt();
            vertexCount = vc;
            int textureSource = terrain ? -1 : buffer.getInt();   // 地形部件无贴图复用字段
            // A non-negative source indexes siblings, which the caller fills in order, so it has
            // to name an earlier part; later entries are still null at this point.
            textureOwner = textureSource < 0 ? this : siblings[textureSource];
            short[] indices = new short[ic];
            buffer.asShortBuffer().get(indices);
            // Typed views start at the current position but do not move it, so each bulk read is
            // followed by an explicit advance. The same holds after the vertex and low/step reads
            // below.
            buffer.position(buffer.position() + ic * 2);
            if (terrain) {
                gpuMorph = false;
                float[] verts = new float[vc * 5];
                buffer.asFloatBuffer().get(verts);
                buffer.position(buffer.position() + verts.length * 4);
                // 自算光滑法线
                float[] smoothNormals = computeNormals(verts, 5, vc, indices);
                float[] interleaved = new float[vc * 8];
                for (int v = 0; v < vc; v++) {
                    int s = v * 5, d = v * 8, n = v * 3;
                    interleaved[d] = verts[s];
                    interleaved[d + 1] = verts[s + 1];
                    interleaved[d + 2] = verts[s + 2];
                    interleaved[d + 3] = smoothNormals[n];
                    interleaved[d + 4] = smoothNormals[n + 1];
                    interleaved[d + 5] = smoothNormals[n + 2];
                    interleaved[d + 6] = verts[s + 3];
                    interleaved[d + 7] = verts[s + 4];
                }
                mesh = new Mesh(true, vc, ic,
                        VertexAttribute.Position(), VertexAttribute.Normal(), VertexAttribute.TexCoords(0));
                mesh.setIndices(indices);
                mesh.setVertices(interleaved);
                bounds = mesh.calculateBoundingBox();
                this.indices = null;
                vertices = null;
                uvs = null;
                normals = null;
                poses = null; low = null; step = null;
                morphMeshes = null;
            } else {
                bounds = null;
                float[] uvBuffer = new float[vc * 2];
                for (int v = 0; v < vc; v++) {
                    uvBuffer[v * 2] = buffer.getFloat();
                    uvBuffer[v * 2 + 1] = buffer.getFloat();
                }
                low = new float[vc * 3];
                step = new float[vc * 3];
                buffer.asFloatBuffer().get(low).get(step);
                // low and step come from one float view read back to back: 2 × 3 floats per
                // vertex, which is the 24 bytes skipped here.
                buffer.position(buffer.position() + vc * 24);
                poses = new byte[keyframes][vc * 3];
                for (byte[] pose : poses) buffer.get(pose);
                float[] basePose = new float[vc * 3];
                byte[] basePoseQuantized = poses[0];
                // Decodes pose 0 only. Its normals are reused for every frame, so lighting does
                // not follow the animation.
                for (int i = 0; i < basePoseQuantized.length; i++) {
                    basePose[i] = low[i] + step[i] * (basePoseQuantized[i] & 0xff);
                }
                // 基准姿态（第 0 帧）的光滑法线
                float[] baseNormals = computeNormals(basePose, 3, vc, indices);
                // 移动端或单帧模型走 CPU 插值；桌面多帧模型交给 morph shader 混合两帧。
                if (!fpsProfile && keyframes > 1) {
                    // Desktop with more than one keyframe: decoding waits for morphPair() and no
                    // CPU mesh exists. fpsProfile receives Arena.mobile from the loader.
                    gpuMorph = true;
                    mesh = null;
                    vertices = null;
                    this.indices = indices;
                    uvs = uvBuffer;
                    normals = baseNormals;
                    morphMeshes = new Mesh[keyframes];
                } else {
                    gpuMorph = false;
                    this.indices = null;
                    uvs = null;
                    normals = null;
                    morphMeshes = null;
                    // Normals and UVs are written once. The position slots stay zero until
                    // interpolate() fills them on first render.
                    vertices = new float[vc * 8];
                    for (int v = 0; v < vc; v++) {
                        int d = v * 8;
                        int n = v * 3;
                        vertices[d + 3] = baseNormals[n];
                        vertices[d + 4] = baseNormals[n + 1];
                        vertices[d + 5] = baseNormals[n + 2];
                        vertices[d + 6] = uvBuffer[v * 2];
                        vertices[d + 7] = uvBuffer[v * 2 + 1];
                    }
                    // Static only for single-frame models, which are uploaded once just below.
                    // Animated ones stay dynamic because interpolate() rewrites positions.
                    mesh = new Mesh(keyframes == 1, vc, ic,
                            VertexAttribute.Position(), VertexAttribute.Normal(), VertexAttribute.TexCoords(0));
                    mesh.setIndices(indices);
                    // With pose 0 twice and phase 0, t is 0 and the cache records (0,0,0).
                    // render() never interpolates a single-frame part again, because it requires
                    // more than one pose.
                    if (keyframes == 1) interpolate(0, 0, 0, 24);
                }
            }
        }

        /** 按起始帧缓存一份两帧顶点网格（a_position=poseA，a_positionB=poseB），shader 用 u_morph 混合。 */
        private Mesh morphPair(int poseA, int poseB) {
            // Builds the pair on first use of each start pose and keeps it until dispose(), so a
            // part holds at most keyframes meshes.
            Mesh cached = morphMeshes[poseA];
            if (cached != null) return cached;
            // Eleven floats per vertex, in the attribute order below: pose A position, pose B
            // position, base normal, UV. The morph vertex shader mixes the two positions by
            // u_morph.
            float[] combined = new float[vertexCount * 11];
            byte[] a = poses[poseA], b = poses[poseB];
            for (int v = 0, s = 0, d = 0; v < vertexCount; v++, s += 3, d += 11) {
                combined[d] = low[s] + step[s] * (a[s] & 0xff);
                combined[d + 1] = low[s + 1] + step[s + 1] * (a[s + 1] & 0xff);
                combined[d + 2] = low[s + 2] + step[s + 2] * (a[s + 2] & 0xff);
                combined[d + 3] = low[s] + step[s] * (b[s] & 0xff);
                combined[d + 4] = low[s + 1] + step[s + 1] * (b[s + 1] & 0xff);
                combined[d + 5] = low[s + 2] + step[s + 2] * (b[s + 2] & 0xff);
                combined[d + 6] = normals[s];
                combined[d + 7] = normals[s + 1];
                combined[d + 8] = normals[s + 2];
                combined[d + 9] = uvs[v * 2];
                combined[d + 10] = uvs[v * 2 + 1];
            }
            cached = new Mesh(true, vertexCount, indices.length,
                    VertexAttribute.Position(),
                    new VertexAttribute(VertexAttributes.Usage.Generic, 3, "a_positionB"),
                    VertexAttribute.Normal(), VertexAttribute.TexCoords(0));
            cached.setIndices(indices);
            cached.setVertices(combined);
            morphMeshes[poseA] = cached;
            return cached;
        }

        /** 帧间插值：相邻关键帧按相位混合；相位量化后缓存，同帧对同相位不重算也不重传。 */
        private void interpolate(int poseA, int poseB, float phase, int keyframes) {
            // Quantization limits how often vertices change. With 24 keyframes, phase 0.37 gives q
            // 9 and t 0.375; with 10, q 4 and t 0.4. A phase of about 0.98 or more rounds to t 1,
            // which shows pose B outright.
            int q = Math.round(phase * keyframes);   // 相位量化到 1/keyframes
            // Every unit with this model shares this mesh, so the cache only saves work when
            // consecutive callers ask for the same pair and step. draw() sorts mobile units to
            // make that likely.
            if (poseA == cachedA && poseB == cachedB && q == cachedQ) return;   // 缓存命中：顶点数组与 GPU 状态都不动
            cachedA = poseA;
            cachedB = poseB;
            cachedQ = q;
            float t = (float) q / keyframes;
            byte[] a = poses[poseA], b = poses[poseB];
            float omt = 1f - t;
            // in walks the packed xyz bytes and iv the eight-float records, so normals and UVs are
            // untouched.
            for (int in = 0, iv = 0; in < a.length; in += 3, iv += 8) {
                vertices[iv] = low[in] + step[in] * ((a[in] & 0xff) * omt + (b[in] & 0xff) * t);
                vertices[iv + 1] = low[in + 1] + step[in + 1] * ((a[in + 1] & 0xff) * omt + (b[in + 1] & 0xff) * t);
                vertices[iv + 2] = low[in + 2] + step[in + 2] * ((a[in + 2] & 0xff) * omt + (b[in + 2] & 0xff) * t);
            }
            mesh.setVertices(vertices);
        }

        /** 懒加载贴图；移动端不透明贴图用 RGB565。
         *  桌面端各向异性过滤按 quality：0=关 / 1=4x / 2=8x。 */
        private void ensureTexture(boolean fpsProfile, int quality) {
            // Loads at most once per owner until evictTexture() clears it. A null format lets the
            // file decide; RGB565 is used only for opaque textures when fpsProfile is set. Mipmaps
            // are always generated.
            if (textureOwner.map != null) return;
            Pixmap.Format fmt = (textureOwner.opaque && fpsProfile) ? Pixmap.Format.RGB565 : null;
            textureOwner.map = new Texture(Gdx.files.internal(textureOwner.name), fmt, true);
            // 移动端低于高档时用 MipMapLinearNearest，其余用三线过滤。
            textureOwner.map.setFilter(fpsProfile ? (quality >= 2 ? Texture.TextureFilter.MipMapLinearLinear
                            : Texture.TextureFilter.MipMapLinearNearest) : Texture.TextureFilter.MipMapLinearLinear,
                    Texture.TextureFilter.Linear);
            // Clamps only when the loader found every UV within [-0.02, 1.02]; anything else
            // tiles.
            Texture.TextureWrap wrap = clampUv ? Texture.TextureWrap.ClampToEdge : Texture.TextureWrap.Repeat;
            textureOwner.map.setWrap(wrap, wrap);
            // Desktop only: quality 1 asks for 4x and quality 2 for 8x. The texture is bound to
            // unit 0 first because glTexParameterf acts on whichever texture is bound.
            if (!fpsProfile && quality > 0) {
                try {
                    if (Gdx.graphics.supportsExtension("GL_EXT_texture_filter_anisotropic")) {
                        textureOwner.map.bind(0);
                        Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D,
                                GL_TEXTURE_MAX_ANISOTROPY_EXT, quality >= 2 ? 8f : 4f);
                    }
                } catch (RuntimeException unsupported) {
                    // 扩展调用失败时忽略：贴图本身已加载，只是不启用各向异性过滤。
                }
            }
        }

        /**
         * The caller binds the right shader (morphShader for gpuMorph parts, shader otherwise) and
         * sets u_mvp and the other uniforms; this method binds the texture, picks poses and draws.
         * Clip c covers poses 4c..4c+3 and phase runs through them. With 24 poses, clips are 0..5;
         * clip 2 at phase 0.6 gives progress 2.4, poses 10 and 11, blend 0.4. Phase 0.9 blends
         * pose 11 back into 8, and phases of 1 or more wrap through &3.
         */
        void render(ShaderProgram shader, ShaderProgram morphShader, int tick, int clip, float phase, boolean fpsProfile, int quality, int keyframes) {
            ensureTexture(fpsProfile, quality);
            lastSeen = tick;
            textureOwner.map.bind(0);
            if (gpuMorph) {
                // Clips beyond the last complete group of four clamp to it; negative phases count
                // as 0.
                int clips = Math.max(0, poses.length / 4 - 1);
                int base = MathUtils.clamp(clip, 0, clips) * 4;
                float progress = Math.max(0f, phase) * 4f;
                int index = (int) progress & 3;
                int currentPose = base + index;
                int nextPose = base + ((index + 1) & 3);
                // Only the fractional part is sent, because the integer part already chose the
                // pose pair.
                morphShader.setUniformf("u_morph", progress - (int) progress);
                morphPair(currentPose, nextPose).render(morphShader, GL20.GL_TRIANGLES);
                return;  // 其余 uniform 与矩阵由调用方上传
            }
            // Terrain parts have no poses and single-frame actors were uploaded in the
            // constructor, so both draw their mesh as is.
            if (poses != null && poses.length > 1) {
                // 每个 clip 占 4 帧，clip 越界时夹紧到最后一组。
                int clips = Math.max(0, poses.length / 4 - 1);
                int base = MathUtils.clamp(clip, 0, clips) * 4;
                float progress = Math.max(0f, phase) * 4f;
                int index = (int) progress & 3;
                interpolate(base + index, base + ((index + 1) & 3), progress - (int) progress, keyframes);
            }
            mesh.render(shader, GL20.GL_TRIANGLES);
        }

        /** 释放贴图省显存，下次渲染时重新加载。 */
        void evictTexture() {
            // Disposes only this part's own map. A part that shares another's texture holds null
            // here, so the owner's texture is released only with the owner.
            if (map != null) { map.dispose(); map = null; }
        }

        /**
         * Releases the texture, the CPU mesh and every cached morph pair. A disposed part must not
         * be rendered again, since its mesh is not recreated.
         */
        public void dispose() {
            evictTexture();
            if (mesh != null) mesh.dispose();
            if (morphMeshes != null) {
                for (int i = 0; i < morphMeshes.length; i++) {
                    if (morphMeshes[i] != null) {
                        morphMeshes[i].dispose();
                        morphMeshes[i] = null;
                    }
                }
            }
        }
    }

    private static final int GL_TEXTURE_MAX_ANISOTROPY_EXT = 0x84FE;
    /**
     * Range 0 to 2. Quality 0 drops non-hero shadows and shortens shot trails. Desktop anisotropy
     * is 4x at 1 and 8x at 2, and mobile mipmap filtering becomes trilinear at 2. The constructor
     * default is 1 on mobile and 2 on desktop.
     */
    private int quality = 2;
    void setQuality(int requestedQuality) { quality = MathUtils.clamp(requestedQuality, 0, 2); }
    int quality() { return quality; }

    /**
     * Actor models keyed by model folder name. Units, the preview and the desktop warm-up share
     * them; evictOtherModels, trimMemory and the periodic sweep in draw() empty them.
     */
    private final HashMap<String, Part[]> models = new HashMap<>();
    /**
     * Reused every frame to avoid allocating, and cleared before refilling.
     */
    private final java.util.ArrayList<JsonValue> visibleUnits = new java.util.ArrayList<>(64);
    private final OrthographicCamera camera = new OrthographicCamera();
    /**
     * Scratch transform shared by glow, drawProps, unit drawing and preview. Every user overwrites
     * it fully before uploading, so its value never carries between calls.
     */
    private final Matrix4 matrix = new Matrix4();
    /**
     * project() and pick() return these instances, so a caller must copy the result before calling
     * again.
     */
    private final Vector3 tmpProj = new Vector3(), tmpPick = new Vector3();

    /**
     * Rotates model-space normals about Y by u_yaw, the same yaw used in the model matrix, so
     * lighting follows a unit's heading. Passes the untransformed position and height on for the
     * mist and actor terms.
     */
    private static final String MESH_VERT = "attribute vec3 a_position;attribute vec3 a_normal;attribute vec2 a_texCoord0;uniform mat4 u_mvp;uniform float u_yaw;varying vec2 uv;varying vec3 v_normal;varying float v_elev;varying vec3 v_pos;void main(){uv=a_texCoord0;v_elev=a_position.y;v_pos=a_position;float c=cos(u_yaw),s=sin(u_yaw);v_normal=vec3(a_normal.x*c+a_normal.z*s,a_normal.y,-a_normal.x*s+a_normal.z*c);gl_Position=u_mvp*vec4(a_position,1.0);}";
    /**
     * Same outputs as MESH_VERT, but blends two pose positions by u_morph. Normals come from the
     * base pose and are not blended.
     */
    private static final String MORPH_VERT = "attribute vec3 a_position;attribute vec3 a_positionB;attribute vec3 a_normal;attribute vec2 a_texCoord0;uniform mat4 u_mvp;uniform float u_morph;uniform float u_yaw;varying vec2 uv;varying vec3 v_normal;varying float v_elev;varying vec3 v_pos;void main(){vec3 pos=mix(a_position,a_positionB,u_morph);uv=a_texCoord0;v_elev=pos.y;v_pos=pos;float c=cos(u_yaw),s=sin(u_yaw);v_normal=vec3(a_normal.x*c+a_normal.z*s,a_normal.y,-a_normal.x*s+a_normal.z*c);gl_Position=u_mvp*vec4(pos,1.0);}";
    /**
     * Mobile terrain: lighting and edge mist are evaluated per vertex and interpolated, instead of
     * per fragment as in LIT_FRAG_BODY.
     */
    private static final String TERRAIN_VERT = "attribute vec3 a_position;attribute vec3 a_normal;attribute vec2 a_texCoord0;uniform mat4 u_mvp;uniform float u_fog;varying vec2 uv;varying vec3 v_lit;varying float v_mist;void main(){uv=a_texCoord0;vec3 n=normalize(a_normal+vec3(0.0,0.0001,0.0));const vec3 sun=vec3(0.4204,0.8408,0.3403);const vec3 fill=vec3(-0.3490,0.5784,0.7379);float ndl=max(0.0,dot(n,sun));float nfill=max(0.0,dot(n,fill));vec3 hemi=mix(vec3(0.84,0.89,0.90),vec3(0.96,0.97,0.95),clamp(n.y*0.5+0.5,0.0,1.0));v_lit=hemi*(0.90+0.07*ndl+0.04*nfill);float mist=0.0;if(u_fog>0.5){float cliff=1.0-smoothstep(-480.0,-90.0,a_position.y);float edge=max(max(-a_position.x,a_position.x-14870.0),max(a_position.z,-a_position.z-14870.0));mist=clamp(max(cliff*0.68,smoothstep(240.0,1450.0,edge)*0.82),0.0,0.86);}v_mist=mist;gl_Position=u_mvp*vec4(a_position,1.0);}";
    /**
     * u_actor above 0.5 selects the actor branch with wrap, rim and height terms. Otherwise it
     * uses static shading plus mist when u_fog is above 0.5. Both branches compress highlights
     * with c/(1+max(0,c-k)*s), which leaves colors below k unchanged.
     */
    private static final String LIT_FRAG_BODY = "#ifdef GL_ES\nprecision mediump float;\n#endif\nvarying vec2 uv;varying vec3 v_normal;varying float v_elev;varying vec3 v_pos;uniform sampler2D u_tex;uniform float u_actor;uniform float u_fog;vec3 shadeKunlun(vec3 rgb){vec3 n=normalize(v_normal+vec3(0.0,0.0001,0.0));const vec3 sun=vec3(0.4204,0.8408,0.3403);const vec3 fill=vec3(-0.3490,0.5784,0.7379);const vec3 view=vec3(0.0,0.7828,0.6223);float ndl=max(0.0,dot(n,sun));float nfill=max(0.0,dot(n,fill));vec3 hemi=mix(vec3(0.84,0.89,0.90),vec3(0.96,0.97,0.95),clamp(n.y*0.5+0.5,0.0,1.0));vec3 outCol;if(u_actor>0.5){float wrap=clamp((dot(n,sun)+0.38)*0.7246,0.0,1.0);float f=1.0-max(0.0,dot(n,view));float rim=f*f;outCol=rgb*(hemi*(0.78+0.26*wrap+0.08*nfill)+vec3(0.95,0.88,0.68)*(rim*0.20))*(0.94+clamp(v_elev,0.0,1.0)*0.12);outCol=outCol/(vec3(1.0)+max(vec3(0.0),outCol-vec3(0.84))*0.55);}else{outCol=rgb*(hemi*(0.90+0.07*ndl+0.04*nfill));outCol=outCol/(vec3(1.0)+max(vec3(0.0),outCol-vec3(0.74))*0.65);if(u_fog>0.5){float cliff=1.0-smoothstep(-480.0,-90.0,v_pos.y);float edge=max(max(-v_pos.x,v_pos.x-14870.0),max(v_pos.z,-v_pos.z-14870.0));float mist=clamp(max(cliff*0.68,smoothstep(240.0,1450.0,edge)*0.82),0.0,0.86);outCol=mix(outCol,vec3(0.84,0.93,0.92),mist);}}return outCol;}";
    private static final String LIT_FRAG = LIT_FRAG_BODY
            + "void main(){gl_FragColor=vec4(shadeKunlun(texture2D(u_tex,uv).rgb),1.0);}";
    /**
     * Used only on mobile for terrain. It declares no u_actor or u_yaw, which is why draw() skips
     * those uniforms there.
     */
    private final ShaderProgram terrainShader = new ShaderProgram(TERRAIN_VERT,
            "#ifdef GL_ES\nprecision mediump float;\n#endif\nvarying vec2 uv;varying vec3 v_lit;varying float v_mist;uniform sampler2D u_tex;void main(){vec3 c=texture2D(u_tex,uv).rgb*v_lit;c=c/(vec3(1.0)+max(vec3(0.0),c-vec3(0.76))*0.55);gl_FragColor=vec4(mix(c,vec3(0.84,0.93,0.92),v_mist),1.0);}");
    private final ShaderProgram opaqueShader = new ShaderProgram(MESH_VERT, LIT_FRAG);            // 角色 / 不透明地形 / 物件
    private final ShaderProgram morphShader = new ShaderProgram(MORPH_VERT, LIT_FRAG);
    /**
     * Alpha test instead of blending: texels under 0.5 alpha are discarded and the rest are
     * written opaque, so transparent terrain and props need no depth sorting.
     */
    private final ShaderProgram alphaShader = new ShaderProgram(MESH_VERT, LIT_FRAG_BODY
            + "void main(){vec4 p=texture2D(u_tex,uv);if(p.a<0.5)discard;gl_FragColor=vec4(shadeKunlun(p.rgb),1.0);}");
    // 地面光环：单位 quad 按半径缩放，u_ring 在实心圆与圆环间切换。
    private final ShaderProgram aura = new ShaderProgram(
            "attribute vec3 a_position;"
                    + "uniform mat4 u_mvp;"
                    + "varying vec2 coord;"
                    + "void main(){coord=a_position.xz;gl_Position=u_mvp*vec4(a_position,1.0);}",
            "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
                    + "varying vec2 coord;"
                    + "uniform vec4 u_color;"
                    + "uniform float u_ring;"
                    + "void main(){float d=length(coord);"
                    + "float disk=1.0-smoothstep(0.0,1.0,d);"
                    + "float ring=1.0-smoothstep(0.02,0.09,abs(d-0.88));"
                    + "gl_FragColor=vec4(u_color.rgb,u_color.a*mix(disk,ring,u_ring));}");
    /**
     * Unit quad on y=0 from -1 to 1, filled in the constructor. aura reads its x and z as coord,
     * so the disk fades out at length 1 and the ring peaks at 0.88 of the scale glow() applies.
     * Scaling by radius therefore turns radius into world units.
     */
    private final Mesh plane = new Mesh(true, 4, 6, VertexAttribute.Position());

    // 泉水封印：沿弧线的两层三角条带（UV.y 0=地面 1=顶），只在弧形参数变化时重建顶点。
    private static final int ARC = 48;
    /**
     * Non-indexed dynamic mesh drawn as one triangle strip: two vertices per arc step over ARC+1
     * steps, giving 98 vertices and 96 triangles.
     */
    private final Mesh barrier = new Mesh(false, (ARC + 1) * 2, 0,
            VertexAttribute.Position(), VertexAttribute.TexCoords(0));
    private final float[] arcVerts = new float[(ARC + 1) * 2 * 5];
    /**
     * NaN never equals anything, so the first fountainBarrier() call always builds the vertices.
     */
    private float barrierCx = Float.NaN, barrierCy, barrierR, barrierFromRad, barrierToRad;
    /**
     * Alpha falls from ground to top with a moving sparkle, plus a thin bright line near v 0.84
     * that waves along the arc. u_fade scales the whole result.
     */
    private final ShaderProgram seal = new ShaderProgram(
            "attribute vec3 a_position;attribute vec2 a_texCoord0;uniform mat4 u_mvp;varying vec2 uv;"
                    + "void main(){uv=a_texCoord0;gl_Position=u_mvp*vec4(a_position,1.0);}",
            "#ifdef GL_ES\nprecision mediump float;\n#endif\n"   // 移动端 shader 缺默认精度会编译失败
                    + "varying vec2 uv;uniform float u_time;uniform float u_fade;"
                    + "void main(){float v=uv.y;"                        // v=0 地面
                    + "float line=abs(v-.84-.05*cos(uv.x*32.+u_time*2.));"
                    + "float glint=pow(.5+.5*sin(uv.x*48.-u_time*4.),12.);"
                    + "vec3 col=mix(vec3(.26,.77,.71),vec3(1.,.85,.5),smoothstep(.62,.86,v));"
                    + "float alpha=(1.-v)*(.38+.26*glint)+.58*(1.-smoothstep(.01,.055,line));"
                    + "gl_FragColor=vec4(col,alpha*u_fade);}");

    /**
     * Terrain parts of the current scene. Null until selectScene() loads one; releaseScene()
     * disposes and clears it.
     */
    private Part[] world;
    private String scene = "";
    /**
     * 0 means the main world, whose origin is a map corner; otherwise the scene spans
     * -halfSize..halfSize. Free camera, zoom, fog and the flat camera eye all depend on this being
     * 0.
     */
    private int halfSize;
    /**
     * Prop placement array of the current adventure scene. It is null in the main world, which
     * turns the prop passes off.
     */
    private JsonValue placements;
    private final HashMap<String, Part[]> props = new HashMap<>();
    private String previewModel;     // 当前预览的模型键，切换时释放上一份

    /**
     * gridSize × gridSize heights, row-major, with rows following world y. Only the loaders write
     * it.
     */
    private short[] heights;
    private int gridSize;
    /**
     * Advanced once per draw(); it is the clock for lastSeen, eviction and the model sweep.
     */
    private int tick;
    /**
     * Own unit position in world coordinates; world y maps to render -z throughout.
     */
    float x = 580f, y = 600f;
    float camX = 580f, camY = 600f;
    private boolean cameraLocked = true;
    /**
     * On mobile, draw() follows the unit unless this is set, even when cameraLocked is false.
     * jumpCamera and panCamera set it; centerCamera and resetCamera clear it.
     */
    private boolean mobileCameraDetached;
    /**
     * False makes the next draw() snap the camera to the own unit, whatever the lock state.
     */
    private boolean hasInitialCamera;
    private float zoom = 1f;   // 运行时缩放：clamp 到 72%–132%

    Arena() {
        this(false);
    }
    /**
     * The shaders and meshes are field initializers, so construction needs a live GL context. Any
     * compile failure throws with that shader's log.
     */
    Arena(boolean android) {
        mobile = android;
        quality = mobile ? 1 : 2;
        if (!terrainShader.isCompiled()) throw new IllegalStateException(terrainShader.getLog());
        if (!opaqueShader.isCompiled()) throw new IllegalStateException(opaqueShader.getLog());
        if (!morphShader.isCompiled()) throw new IllegalStateException(morphShader.getLog());
        if (!alphaShader.isCompiled()) throw new IllegalStateException(alphaShader.getLog());
        if (!aura.isCompiled()) throw new IllegalStateException(aura.getLog());
        if (!seal.isCompiled()) throw new IllegalStateException(seal.getLog());
        // Four corners of a quad on y=0 from -1 to 1, split into two triangles.
        plane.setVertices(new float[]{-1, 0, -1, 1, 0, -1, 1, 0, 1, -1, 0, 1});
        plane.setIndices(new short[]{0, 1, 2, 2, 3, 0});
    }

    boolean cameraLocked() {
        return cameraLocked;
    }

    void setCameraLocked(boolean locked) {
        // Locking recenters at once; unlocking keeps the current view until something moves it.
        cameraLocked = locked;
        if (locked) centerCamera();
    }

    void toggleCameraLock() {
        setCameraLocked(!cameraLocked);
    }

    void centerCamera() {
        camX = x;
        camY = y;
        mobileCameraDetached = false;
    }

    boolean mobileCameraDetached() {
        return mobileCameraDetached;
    }

    /** 恢复默认镜头状态：自动追随、默认缩放，下一帧重新对准自己。 */
    void resetCamera(boolean locked) {
        // Does not move the camera itself. The cleared hasInitialCamera makes the next draw() snap
        // to the own unit.
        cameraLocked = locked;
        mobileCameraDetached = false;
        zoom = 1f;
        hasInitialCamera = false;
    }

    /** 把视角放到地图指定位置并进入自由视角（仅主世界）。 */
    void jumpCamera(float worldX, float worldY) {
        // Ignored outside the main world. Coordinates clamp to 400 units from each edge; for
        // example, worldX 100 becomes 400.
        if (halfSize != 0) return;
        cameraLocked = false;
        if (mobile) mobileCameraDetached = true;
        camX = MathUtils.clamp(worldX, 400f, MAP_SIZE - 400f);
        camY = MathUtils.clamp(worldY, 400f, MAP_SIZE - 400f);
    }

    /** 平移镜头并进入自由视角（仅主世界）。 */
    void panCamera(float worldRight, float worldUp) {
        // Offsets are in world units and add to the current center, clamped the same way as
        // jumpCamera.
        if (halfSize != 0) return;
        cameraLocked = false;
        if (mobile) mobileCameraDetached = true;
        camX = MathUtils.clamp(camX + worldRight, 400f,
                MAP_SIZE - 400f);
        camY = MathUtils.clamp(camY + worldUp, 400f,
                MAP_SIZE - 400f);
    }

    void zoomBy(float steps) {
        // Adds steps directly: zoom 1 plus 0.1 is 1.1, which makes the view 2354 world units high,
        // so larger values show more of the map. Zoom only takes effect on desktop in the main
        // world.
        zoom = MathUtils.clamp(zoom + steps, 0.72f, 1.32f);
    }

    float zoom() {
        return zoom;
    }

    float viewWorldWidth() {
        // Both view sizes reflect the camera set up by the last draw().
        return camera.viewportWidth;
    }

    float viewWorldHeight() {
        return camera.viewportHeight * 1.35f;  // 斜视下可见的地面世界高度。
    }

    /** 释放除 keeping 以外的所有角色模型。 */
    void evictOtherModels(String keeping) {
        // Disposes and removes every actor model except keeping; a key that is not present just
        // disposes them all.
        java.util.Iterator<java.util.Map.Entry<String, Part[]>> it = models.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<String, Part[]> entry = it.next();
            if (entry.getKey().equals(keeping)) continue;
            for (Part part : entry.getValue()) part.dispose();
            it.remove();
        }
        // Forgets the preview key when its model is gone, so the next preview() does not try to
        // remove it again.
        if (previewModel != null && !previewModel.equals(keeping)) previewModel = null;
    }

    /** 卸掉久未渲染的地形贴图（仅移动端）与角色模型。 */
    void trimMemory() {
        // On mobile, terrain textures unseen for 120 ticks are dropped and reload in ensureTexture
        // on the next render. Actor models idle for over 300 ticks are disposed on any platform;
        // idleness is read from the first part.
        if (world != null && mobile) {
            for (Part part : world) {
                if (tick - part.lastSeen > 120) part.evictTexture();
            }
        }
        java.util.Iterator<Part[]> actorIt = models.values().iterator();
        while (actorIt.hasNext()) {
            Part[] actorParts = actorIt.next();
            if (tick - actorParts[0].lastSeen > 300) {
                for (Part p : actorParts) p.dispose();
                actorIt.remove();
            }
        }
    }

    /** 技能瞄准指示：施法者范围环与落点；取消时显示为红色。 */
    void drawAimIndicator(float range, float targetX, float targetY, boolean out) {
        // Draws nothing until a scene exists. Ends with depth writes on and blending and depth
        // testing off.
        if (world == null) return;
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl.glDepthMask(false);
        aura.bind();
        // out selects red; otherwise the rings are cyan.
        float red = out ? 1f : .30f, green = out ? .34f : .94f, blue = out ? .30f : .86f;
        // 施法者：可达范围
        glow(x, y, 14f, Math.max(220f, range), red, green, blue, .72f, true);
        // 预计落点：填充 + 空心圆
        glow(targetX, targetY, 16f, 145f, red, green, blue, .55f, false);
        // Each decal sits higher above the ground (lift 14, 16, 18), so overlapping decals stack
        // in a fixed order without fighting in depth.
        glow(targetX, targetY, 18f, 145f, red, green, blue, .92f, true);
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
    }

    /** PC 叠加层：攻击范围、选中目标环与信标。 */
    void drawPcOverlays(float attackProbeRange, boolean allowFoundationAttack,
                                float targetX, float targetY, float targetRadius, boolean enemyTarget,
                                boolean hasTarget, JsonValue pings, float time) {
        // Same GL setup and teardown as drawAimIndicator.
        if (world == null) return;
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl.glDepthMask(false);
        aura.bind();
        // The range ring appears only when allowFoundationAttack is set and the range exceeds 50.
        if (allowFoundationAttack && attackProbeRange > 50f) {
            float red = .36f, green = .92f, blue = .88f;
            glow(x, y, 11f, attackProbeRange, red, green, blue, .24f, false);
            glow(x, y, 13f, attackProbeRange, .46f, .96f, .92f, .86f, true);
        }
        if (hasTarget && visible(targetX, targetY)) {
            // The target ring pulses ±8% at 6 radians per second around a base of at least 85;
            // targetRadius 100 gives 145.
            float pulse = 1f + 0.08f * MathUtils.sin(time * 6f);
            float radius = Math.max(85f, targetRadius * 1.45f) * pulse;
            float red = enemyTarget ? 1f : .32f, green = enemyTarget ? .36f : .95f,
                    blue = enemyTarget ? .28f : .72f;
            glow(targetX, targetY, 12f, radius, red, green, blue, .92f, true);
        }
        if (pings != null && pings.size > 0) {
            for (JsonValue ping : pings) {
                float px = ping.getFloat("x", 0), py = ping.getFloat("y", 0);
                if (!visible(px, py)) continue;
                // age runs from 0 to 1 over 3.4 seconds, and a ping without time counts as created
                // now. The ring restarts every 0.625 seconds, growing from 120 to 340. A ping 0.5
                // s old has age 0.147 and cycle 0.8, so radius 296 and ring alpha 0.2 × 0.853,
                // about 0.17.
                float age = MathUtils.clamp((time - ping.getFloat("time", time)) / 3.4f, 0f, 1f);
                float radius = 120f + 220f * ((time - ping.getFloat("time", time)) * 1.6f % 1f);
                int type = ping.getInt("type", 1);
                // Types 2, 6 and 7 draw red, type 3 yellow and every other type cyan; a missing
                // type counts as 1.
                float red = type == 2 || type == 6 || type == 7 ? 1f : type == 3 ? 1f : .34f,
                        green = type == 2 || type == 6 || type == 7 ? .34f : type == 3 ? .84f : .92f,
                        blue = type == 2 || type == 6 || type == 7 ? .26f : type == 3 ? .32f : .96f;
                glow(px, py, 16f, radius, red, green, blue, (1f - (( time - ping.getFloat("time", time)) * 1.6f % 1f)) * (1f - age), true);
                glow(px, py, 20f, 95f, red, green, blue, .55f * (1f - age), false);
            }
        }
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
    }

    /**
     * 界面内的英雄预览：正交投影下画脚下底座光环，再用对局同一套模型与形变渲染角色。
     */
    void preview(String heroId, float viewWidth, float cropBottom, float cx, float bottomY,
                 float modelScale, float rotationY, float time) {
        // Defaults to clip 0.
        preview(heroId, viewWidth, cropBottom, cx, bottomY, modelScale, rotationY, 0, time);
    }

    /**
     * Projects an orthographic box 720 high plus cropBottom below, so cx and bottomY are in that
     * box's units. Ground decals are drawn first without depth testing, then the model with depth
     * testing. Because time is passed as phase, the clip's four poses loop once per second.
     */
    void preview(String heroId, float viewWidth, float cropBottom, float cx, float bottomY,
                         float modelScale, float rotationY, int clip, float time) {
        String folder = "hero_" + heroId;
        // 切英雄立即释放上一份预览模型。
        if (!folder.equals(previewModel)) {
            // Switching heroes disposes the previous preview model even if arena units use it;
            // they reload it lazily through models.
            if (previewModel != null) {
                Part[] stale = models.remove(previewModel);
                if (stale != null) {
                    for (Part part : stale) part.dispose();
                }
            }
            previewModel = folder;
        }
        Part[] parts = models.computeIfAbsent(folder, this::load);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        aura.bind();
        // The decals are tilted 28° about X (26° for the last) so the flat quad reads as an
        // ellipse, and each is raised one more unit so later layers sit above earlier ones.
        matrix.setToOrtho(0, viewWidth, -cropBottom, 720f + cropBottom, -5000, 5000)
                .translate(cx, bottomY + 2f, 0).scale(modelScale, modelScale, modelScale).rotate(Vector3.X, 28f).scale(0.54f, 1f, 0.54f);
        aura.setUniformMatrix("u_mvp", matrix);
        aura.setUniformf("u_color", 0.02f, 0.10f, 0.12f, .52f);
        aura.setUniformf("u_ring", 0f);
        plane.render(aura, GL20.GL_TRIANGLES);
        matrix.setToOrtho(0, viewWidth, -cropBottom, 720f + cropBottom, -5000, 5000)
                .translate(cx, bottomY + 3f, 0).scale(modelScale, modelScale, modelScale).rotate(Vector3.X, 28f).scale(0.82f, 1f, 0.82f);
        aura.setUniformMatrix("u_mvp", matrix);
        aura.setUniformf("u_color", 0.22f, 0.78f, 0.74f, .14f);
        aura.setUniformf("u_ring", 0f);
        plane.render(aura, GL20.GL_TRIANGLES);
        matrix.setToOrtho(0, viewWidth, -cropBottom, 720f + cropBottom, -5000, 5000)
                .translate(cx, bottomY + 4f, 0).scale(modelScale, modelScale, modelScale).rotate(Vector3.X, 28f).scale(0.78f, 1f, 0.78f);
        aura.setUniformMatrix("u_mvp", matrix);
        aura.setUniformf("u_color", 0.88f, 0.74f, 0.38f, .24f);
        aura.setUniformf("u_ring", 1f);
        plane.render(aura, GL20.GL_TRIANGLES);
        // 脚下深色接地影
        matrix.setToOrtho(0, viewWidth, -cropBottom, 720f + cropBottom, -5000, 5000)
                .translate(cx, bottomY + 5f, 0).scale(modelScale, modelScale, modelScale).rotate(Vector3.X, 26f).scale(0.54f, 1f, 0.54f);
        aura.setUniformMatrix("u_mvp", matrix);
        aura.setUniformf("u_color", 0.01f, 0.07f, 0.09f, .86f);
        aura.setUniformf("u_ring", 0f);
        plane.render(aura, GL20.GL_TRIANGLES);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        matrix.setToOrtho(0, viewWidth, -cropBottom, 720f + cropBottom, -5000, 5000)
              .translate(cx, bottomY, 0).scale(modelScale, modelScale, modelScale).rotate(Vector3.X, 8f)
              .rotate(Vector3.Y, rotationY);
        // The first part decides which shader is bound up front. The loop rebinds and resends the
        // constant uniforms only when a later part needs the other shader.
        boolean previewMorph = parts.length > 0 && parts[0].gpuMorph;
        ShaderProgram previewShader = previewMorph ? morphShader : opaqueShader;
        previewShader.bind();
        previewShader.setUniformi("u_tex", 0);
        previewShader.setUniformf("u_actor", 1f);
        previewShader.setUniformf("u_fog", 0f);
        previewShader.setUniformf("u_yaw", rotationY * MathUtils.degreesToRadians);
        previewShader.setUniformMatrix("u_mvp", matrix);
        for (Part part : parts) {
            ShaderProgram partShader = part.gpuMorph ? morphShader : opaqueShader;
            if (partShader != previewShader) {
                previewShader = partShader;
                previewShader.bind();
                previewShader.setUniformi("u_tex", 0);
                previewShader.setUniformf("u_actor", 1f);
                previewShader.setUniformf("u_fog", 0f);
                previewShader.setUniformf("u_yaw", rotationY * MathUtils.degreesToRadians);
                previewShader.setUniformMatrix("u_mvp", matrix);
            }
            // Example: time 2.3 gives progress 9.2, pose index 1 of the clip and blend 0.2.
            // keyframes 24 only sets the CPU quantization step.
            part.render(opaqueShader, morphShader, tick, clip, time, mobile, quality, 24);
        }
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
    }

    /** InputStream 可能分块返回数据，循环直到读满。 */
    private static void readFully(InputStream input, byte[] destination, int byteCount) throws IOException {
        // A read may return fewer bytes than asked for, so this loops until byteCount bytes arrive
        // and turns an early end of stream into EOFException.
        for (int offset = 0; offset < byteCount;) {
            int read = input.read(destination, offset, byteCount - offset);
            if (read < 0) throw new EOFException("Truncated mesh asset");
            offset += read;
        }
    }

    /**
     * Returns -1 only when the stream ends before the first byte, which marks an absent optional
     * section; a stream that ends inside the four bytes throws. Bytes are assembled little-endian:
     * 10 00 00 00 gives 16.
     */
    private static int readIntOrEof(InputStream input, byte[] tmp) throws IOException {
        int first = input.read(tmp, 0, 1);
        if (first < 0) return -1;
        for (int offset = first; offset < 4;) {
            int read = input.read(tmp, offset, 4 - offset);
            if (read < 0) throw new EOFException("Truncated mesh int");
            offset += read;
        }
        return (tmp[0] & 0xff) | (tmp[1] & 0xff) << 8
                | (tmp[2] & 0xff) << 16 | (tmp[3] & 0xff) << 24;
    }

    /** 移动端流式读取地形：逐部件读入复用的 scratch 缓冲，避免整文件 ByteBuffer 的内存峰值。 */
    private Part[] loadTerrainStreaming(String folder, String base) {
        // File layout: part count and one skipped int, then per part the vertex count, index
        // count, 16-bit indices and five floats per vertex. An optional tail holds the grid size,
        // halfSize for non-world scenes and the height grid. scratch grows only when a section is
        // larger and is reused for every section.
        try (InputStream input = new BufferedInputStream(Gdx.files.internal(base + ".mesh").read(), 32 * 1024)) {
            byte[] scratch = new byte[64 * 1024];
            byte[] meshHeader = new byte[8];
            readFully(input, meshHeader, 8);
            ByteBuffer meshHeaderView = ByteBuffer.wrap(meshHeader).order(ByteOrder.LITTLE_ENDIAN);
            int partCount = meshHeaderView.getInt();
            meshHeaderView.getInt();
            Part[] loaded = new Part[partCount];
            for (int part = 0; part < partCount; part++) {
                String jpg = base + part + ".jpg";
                boolean opaque = Gdx.files.internal(jpg).exists();
                String texture = opaque ? jpg : base + part + ".png";
                readFully(input, meshHeader, 8);
                // Reuses the 8-byte header array; clear() resets the view to position 0 before the
                // new counts are read.
                meshHeaderView.clear();
                int vertexCount = meshHeaderView.getInt();
                int indexCount = meshHeaderView.getInt();
                int indexBytes = indexCount * 2;
                if (scratch.length < indexBytes) scratch = new byte[indexBytes];
                readFully(input, scratch, indexBytes);
                short[] indices = new short[indexCount];
                ByteBuffer.wrap(scratch, 0, indexBytes).order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer().get(indices);
                int vertexBytes = vertexCount * 20;
                if (scratch.length < vertexBytes) scratch = new byte[vertexBytes];
                readFully(input, scratch, vertexBytes);
                float[] verts = new float[vertexCount * 5];
                ByteBuffer.wrap(scratch, 0, vertexBytes).order(ByteOrder.LITTLE_ENDIAN)
                        .asFloatBuffer().get(verts);
                // UVs inside [-0.02, 1.02] mean the part maps a single texture tile, so its
                // texture is clamped. One vertex outside that range switches the whole part to
                // repeat.
                boolean unitUv = true;
                for (int vertex = 0; vertex < vertexCount; vertex++) {
                    float u = verts[vertex * 5 + 3], v = verts[vertex * 5 + 4];
                    if (u < -0.02f || u > 1.02f || v < -0.02f || v > 1.02f) { unitUv = false; break; }
                }
                // Normals are computed within each part with faces turned upward, without the
                // cross-part welding that load() does on desktop.
                float[] smoothFacingUp = computeNormals(verts, 5, vertexCount, indices, true);
                loaded[part] = new Part(texture, opaque, verts, indices, smoothFacingUp, unitUv);
            }
            int terrainHeader = readIntOrEof(input, meshHeader);
            // A missing or non-positive tail leaves gridSize, halfSize and heights as they were.
            if (terrainHeader > 0) {
                gridSize = terrainHeader;
                // 只有非 world 场景带 halfSize；world 以原点为地图一角。
                halfSize = folder.equals("world") ? 0 : readIntOrEof(input, meshHeader);
                int heightBytes = gridSize * gridSize * 2;
                if (scratch.length < heightBytes) scratch = new byte[heightBytes];
                readFully(input, scratch, heightBytes);
                heights = new short[gridSize * gridSize];
                ByteBuffer.wrap(scratch, 0, heightBytes).order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer().get(heights);
            }
            return loaded;
        } catch (IOException error) {
            throw new com.badlogic.gdx.utils.GdxRuntimeException("Failed to stream terrain mesh: " + base, error);
        }
    }

    /** 加载 mesh：地形跨部件焊接求光滑法线，角色与物件逐部件解码。 */
    private Part[] load(String folder) {
        // The main world and adventure folders are terrain; everything else is an actor model
        // under models/. Mobile terrain goes to the streaming reader, and all other cases read the
        // whole file into one little-endian buffer.
        boolean terrain = folder.equals("world") || folder.startsWith("adventure/");
        String base = terrain ? folder : "models/" + folder;
        if (terrain && mobile) return loadTerrainStreaming(folder, base);
        ByteBuffer raw = ByteBuffer.wrap(Gdx.files.internal(base + ".mesh").readBytes()).order(ByteOrder.LITTLE_ENDIAN);
        int parts = raw.getInt();
        Part[] loaded = new Part[parts];
        // Second header int: frames per actor part. Terrain files carry it too, but the terrain
        // branch does not use it.
        int keyframes = raw.getInt();
        if (terrain) {
            // 跨部件按量化位置焊接顶点：开放寻址哈希表累加朝上的面法线，
            // 使接缝两侧的重复顶点得到同一条光滑法线。
            String[] partName = new String[parts];
            boolean[] partOpaque = new boolean[parts], partClampUv = new boolean[parts];
            short[][] partIndices = new short[parts][];
            float[][] partVerts = new float[parts][];
            // Capacity is the smallest power of two at least max(4096, parts*1024), so masking can
            // replace modulo. Empty slots hold 0, which is why stored keys are offset by one.
            int hashCap = 1; int needed = Math.max(4096, parts * 1024); while (hashCap < needed) hashCap <<= 1;
            long[] table = new long[hashCap]; float[] accum = new float[hashCap * 3];
            int tableMask = hashCap - 1, occupancy = 0;
            for (int part = 0; part < parts; part++) {
                String jpg = base + part + ".jpg";
                if (Gdx.files.internal(jpg).exists()) { partName[part] = jpg; partOpaque[part] = true; }
                else { partName[part] = base + part + ".png"; partOpaque[part] = false; }
                // Same per-part record as the streaming reader: counts, indices, then x, y, z, u,
                // v floats.
                int vc = raw.getInt(), ic = raw.getInt();
                short[] idx = new short[ic];
                raw.asShortBuffer().get(idx);
                raw.position(raw.position() + ic * 2);
                float[] verts = new float[vc * 5];
                raw.asFloatBuffer().get(verts);
                raw.position(raw.position() + verts.length * 4);
                partIndices[part] = idx; partVerts[part] = verts;
                boolean unitUv = true;
                for (int v = 0; v < vc; v++) {
                    float u = verts[v * 5 + 3], vv = verts[v * 5 + 4];
                    if (u < -0.02f || u > 1.02f || vv < -0.02f || vv > 1.02f) { unitUv = false; break; }
                }
                partClampUv[part] = unitUv;
                for (int base2 = 0; base2 + 2 < ic; base2 += 3) {
                    int a = idx[base2] & 0xffff, b = idx[base2 + 1] & 0xffff, c = idx[base2 + 2] & 0xffff;
                    if (a >= vc || b >= vc || c >= vc) continue;
                    float abx = verts[b * 5] - verts[a * 5], aby = verts[b * 5 + 1] - verts[a * 5 + 1], abz = verts[b * 5 + 2] - verts[a * 5 + 2];
                    float acx = verts[c * 5] - verts[a * 5], acy = verts[c * 5 + 1] - verts[a * 5 + 1], acz = verts[c * 5 + 2] - verts[a * 5 + 2];
                    float fx = aby * acz - abz * acy, fy = abz * acx - abx * acz, fz = abx * acy - aby * acx;
                    if (fy < 0) { fx = -fx; fy = -fy; fz = -fz; }   // 面法线统一朝上
                    for (int v : new int[]{a, b, c}) {
                        int s = v * 5;
                        // The table grows before an insert once occupancy reaches 60%, so a
                        // 4096-slot table doubles before its 2458th key. Rehashing reuses the
                        // lookup hash with the new mask and carries each slot's accumulated normal
                        // along.
                        if (occupancy * 10 >= table.length * 6) {   // 保持装载率 60% 以下，保证探测短
                            int grow = table.length << 1, growMask = grow - 1;
                            long[] grownTable = new long[grow]; float[] grownAccum = new float[grow * 3];
                            for (int p = 0; p < table.length; p++) {
                                long storedKey = table[p]; if (storedKey == 0) continue;
                                int q = (int) ((storedKey ^ (storedKey >>> 32)) * 0x9E3779B97F4A7C15L >>> 32) & growMask;
                                while (grownTable[q] != 0) q = (q + 1) & growMask;
                                grownTable[q] = storedKey; System.arraycopy(accum, p * 3, grownAccum, q * 3, 3);
                            }
                            table = grownTable; accum = grownAccum; tableMask = growMask;
                        }
                        long key = terrainPosKey(verts[s], verts[s + 1], verts[s + 2]) + 1;  // +1: 坐标全零顶点也不像空槽
                        // The same hash and linear probe appear in the rehash above and in the
                        // lookup pass below. All three must stay identical, or lookups miss and
                        // vertices fall back to +Y.
                        int probe = (int) ((key ^ (key >>> 32)) * 0x9E3779B97F4A7C15L >>> 32) & tableMask;
                        while (table[probe] != 0 && table[probe] != key) probe = (probe + 1) & tableMask;
                        if (table[probe] == 0) { table[probe] = key; occupancy++; }
                        // Sums from every part land in one slot per quantized position, which
                        // gives vertices on a seam identical normals.
                        accum[probe * 3] += fx; accum[probe * 3 + 1] += fy; accum[probe * 3 + 2] += fz;
                    }
                }
            }
            // Anything after the last part is the height grid: its size, halfSize for non-world
            // scenes, then size² shorts.
            if (raw.hasRemaining()) {
                gridSize = raw.getInt();
                halfSize = folder.equals("world") ? 0 : raw.getInt();
                heights = new short[gridSize * gridSize];
                raw.asShortBuffer().get(heights);
            }
            raw = null;        // 文件数据解析完即可回收
            // Accumulated sums become unit normals here, before any part is built.
            for (int slot = 0; slot < table.length; slot++) {   // 各顶点光滑法线归一化（零累积退 +Y）
                if (table[slot] == 0) continue;
                float vx = accum[slot * 3], vy = accum[slot * 3 + 1], vz = accum[slot * 3 + 2];
                float mag = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
                if (mag > 1e-6f) { accum[slot * 3] = vx / mag; accum[slot * 3 + 1] = vy / mag; accum[slot * 3 + 2] = vz / mag; }
                else { accum[slot * 3] = 0; accum[slot * 3 + 1] = 1; accum[slot * 3 + 2] = 0; }
            }
            for (int part = 0; part < parts; part++) {
                float[] verts = partVerts[part];
                short[] idx = partIndices[part];
                // Clears the holding arrays' references, so each part's source arrays can be
                // collected once its mesh exists.
                partVerts[part] = null; partIndices[part] = null;
                int vc = verts.length / 5;
                float[] normals = new float[vc * 3];
                for (int v = 0; v < vc; v++) {   // 接缝处重复顶点共享焊接法线
                    int s = v * 5, o = v * 3;
                    long key = terrainPosKey(verts[s], verts[s + 1], verts[s + 2]) + 1;
                    int probe = (int) ((key ^ (key >>> 32)) * 0x9E3779B97F4A7C15L >>> 32) & tableMask;
                    boolean hit = false;
                    while (table[probe] != 0) {       // 表以 60% 上限装载，探测必然终止
                        if (table[probe] == key) {
                            normals[o] = accum[probe * 3]; normals[o + 1] = accum[probe * 3 + 1]; normals[o + 2] = accum[probe * 3 + 2];
                            hit = true; break;
                        }
                        probe = (probe + 1) & tableMask;
                    }
                    // Only vertices used by no valid triangle miss the table; they get +Y, like
                    // computeNormals' fallback.
                    if (!hit) normals[o + 1] = 1f;
                }
                loaded[part] = new Part(partName[part], partOpaque[part], verts, idx, normals, partClampUv[part]);
            }
        } else {
            for (int part = 0; part < parts; part++) {
                // Actor parts are read one after another from raw. Each part is named
                // base+part+.jpg and marked opaque, and loaded is passed so a part can borrow an
                // earlier part's texture.
                loaded[part] = new Part(base + part + ".jpg", true, raw, keyframes, false, mobile, loaded);
            }
        }
        return loaded;
    }

    /** 地形焊接键：位置量化到 5 个世界单位的网格，每轴 20 位拼成一个 long。 */
    private static long terrainPosKey(float vx, float vy, float vz) {
        // Rounds each axis to a 5-unit cell and keeps 20 bits, with negatives in two's complement.
        // For example, (1002, -37, 3) gives cells 200, -7 (stored as 0xFFFF9) and 1. Only
        // positions in the same cell weld, so points 2 units apart can still land on either side
        // of a cell boundary.
        long qx = Math.round(vx * 0.2f) & 0xFFFFFL, qy = Math.round(vy * 0.2f) & 0xFFFFFL, qz = Math.round(vz * 0.2f) & 0xFFFFFL;
        return (qx << 40) | (qy << 20) | qz;
    }

    /** 双线性插值的地面高度；无高度数据时为 0。 */
    private float surface(float worldX, float worldY) {
        // Main world: 0..MAP_SIZE maps to grid indices 0..gridSize-1. Centered scenes:
        // -halfSize..halfSize maps to 0..gridSize-1, with worldY +halfSize at row 0. Positions
        // outside the map clamp to the edge.
        if (heights == null || gridSize < 2) return 0;
        float mapSize = halfSize == 0 ? MAP_SIZE : halfSize * 2f;
        float gx = MathUtils.clamp(halfSize == 0 ? worldX / mapSize : 0.5f + worldX / mapSize, 0, 1) * (gridSize - 1);
        float gy = MathUtils.clamp(halfSize == 0 ? worldY / mapSize : 0.5f - worldY / mapSize, 0, 1) * (gridSize - 1);
        // Capping at gridSize-2 keeps o+gridSize+1 inside the grid; at the far edge the fraction
        // becomes 1, so the last sample is used. Example: main world, gridSize 257, worldX 7435
        // gives gx 128.
        int x0 = Math.min((int) gx, gridSize - 2), y0 = Math.min((int) gy, gridSize - 2);
        int o = y0 * gridSize + x0;
        float top = MathUtils.lerp(heights[o], heights[o + 1], gx - x0);
        float bottom = MathUtils.lerp(heights[o + gridSize], heights[o + gridSize + 1], gx - x0);
        // Every caller receives the interpolated height raised by 5.
        return MathUtils.lerp(top, bottom, gy - y0) + 5f;
    }

    /**
     * Returns window coordinates as libGDX Camera.project computes them, in the shared tmpProj.
     * worldY becomes -z and the point sits heightOffset above the terrain.
     */
    Vector3 project(float worldX, float worldY, float heightOffset) {
        return camera.project(tmpProj.set(worldX, heightOffset + surface(worldX, worldY), -worldY));
    }

    /** 屏幕射线与起伏地面迭代求交，结果夹紧在地图范围内。 */
    Vector3 pick(int screenX, int screenY) {
        // Intersects the ray with a flat plane at the current floor height, samples the terrain
        // there and repeats four times, starting from height 0; on gentle slopes the hit settles
        // onto the surface. The result is in render space: x is world x and z is -worldY.
        Ray ray = camera.getPickRay(screenX, screenY);
        float floor = 0f;
        for (int pass = 0; pass < 4; pass++) {
            tmpPick.set(ray.origin).mulAdd(ray.direction, (floor - ray.origin.y) / ray.direction.y);
            floor = surface(tmpPick.x, -tmpPick.z);
        }
        // The main world clamps x to 0..MAP_SIZE and z to -MAP_SIZE..0; centered scenes clamp both
        // to -halfSize..halfSize.
        int limit = halfSize == 0 ? MAP_SIZE : halfSize;
        tmpPick.x = MathUtils.clamp(tmpPick.x, -halfSize, limit);
        tmpPick.z = MathUtils.clamp(tmpPick.z, -limit, halfSize);
        return tmpPick;
    }

    // ---------------- 对局表现层：脚底光环与技能特效 ----------------

    /** 地面贴花：ring=true 为圆环，否则为实心圆。 */
    private void glow(float worldX, float worldY, float lift, float radius, float r, float g, float b, float alpha, boolean ring) {
        // aura must already be bound, with blending set by the caller. The quad is scaled by
        // radius in x and z only and raised by lift above the terrain at that point.
        matrix.set(camera.combined).translate(worldX, surface(worldX, worldY) + lift, -worldY).scale(radius, 1, radius);
        aura.setUniformMatrix("u_mvp", matrix);
        aura.setUniformf("u_color", r, g, b, alpha);
        aura.setUniformf("u_ring", ring ? 1f : 0f);
        plane.render(aura, GL20.GL_TRIANGLES);
    }

    private boolean visible(float worldX, float worldY) {
        // A box test around the camera center with margins; the north-south half-extent uses 0.95
        // of the view height because of the tilt. Desktop at zoom 1 on a 16:9 window gives 2402
        // units east-west and 2633 north-south.
        return Math.abs(camX - worldX) < camera.viewportWidth * .5f + 500f && Math.abs(camY - worldY) < camera.viewportHeight * .95f + 600f;
    }

    /**
     * Unit arrays are read by index: 0 id, 1 type, 2 team, 3 and 4 world position, 9 a state code,
     * 11 and 19 flags that must both be true, 16 half length. Every unit that passes gets a dark
     * foot shadow; heroes also get a team ring.
     */
    private void shadows(JsonValue frame, float time) {
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl.glDepthMask(false);
        aura.bind();
        int mine = frame.getInt("id");
        for (JsonValue unit : frame.get("units")) {
            float worldX = unit.getFloat(3), worldY = unit.getFloat(4);
            if (!unit.getBoolean(19) || !unit.getBoolean(11) || !visible(worldX, worldY)) continue;
            boolean hero = unit.getString(1).equals("hero");
            // Quality 0 keeps shadows for heroes only.
            if (quality == 0 && !hero) continue;
            float halfLength = unit.getFloat(16);
            glow(worldX, worldY, 4, halfLength * .65f, .02f, .15f, .12f, .65f, false);  // 脚下阴影，半径按单位尺寸
            if (!hero) continue;
            boolean ownHero = unit.getInt(0) == mine;
            boolean allied = unit.getString(2).equals("blue");
            // 自己金色，蓝方青色，红方红色。
            glow(worldX, worldY, 9, ownHero ? 123 : 95, ownHero ? 1 : allied ? .30f : 1, ownHero ? .81f : allied ? .94f : .37f,
                    ownHero ? .30f : allied ? .86f : .19f, ownHero ? 1 : .72f, true);
            if (unit.getInt(9) == 7) {  // 状态 7：额外的脉动光环
                glow(worldX, worldY, 15, 160 + 20 * MathUtils.sin(time * 5), .45f, 1, .97f, .88f, true);
            }
        }
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    /** 泉水封印：沿弧线的两层三角条带，UV.y 0=地面 1=顶；弧形参数变化时才重建顶点。 */
    private void fountainBarrier(JsonValue gate, float fade, float time) {
        // Vertices are rebuilt only when a parameter changes exactly. Each arc step places a
        // ground vertex and one 166 units higher, sampling terrain height once per step, with u
        // running 0 to 1 along the arc and v 0 at the ground and 1 at the top.
        float cx = gate.getFloat("cx"), cy = gate.getFloat("cy"), r = gate.getFloat("innerR"),
                from = gate.getFloat("arcStartRad"), to = gate.getFloat("arcEndRad");
        if (cx != barrierCx || cy != barrierCy || r != barrierR || from != barrierFromRad || to != barrierToRad) {
            barrierCx = cx; barrierCy = cy; barrierR = r; barrierFromRad = from; barrierToRad = to;
            for (int i = 0; i <= ARC; i++) {
                float u = i / (float) ARC;
                float angle = MathUtils.lerp(from, to, u);
                float px = cx + r * MathUtils.cos(angle), py = cy + r * MathUtils.sin(angle);
                float baseY = surface(px, py);
                for (int j = 0; j < 2; j++) {
                    int v = (2 * i + j) * 5;
                    arcVerts[v] = px;
                    arcVerts[v + 1] = baseY + j * 166;   // 顶边高出地面 166
                    arcVerts[v + 2] = -py;
                    arcVerts[v + 3] = u;
                    arcVerts[v + 4] = j;
                }
            }
            barrier.setVertices(arcVerts);
        }
        // Called from effects(), so depth writes are already off. The blend function goes back to
        // regular alpha because effects() switched to additive. fade is capped at 1 but not
        // floored.
        seal.bind();
        seal.setUniformMatrix("u_mvp", camera.combined);
        seal.setUniformf("u_time", time);
        seal.setUniformf("u_fade", Math.min(1f, fade));
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        barrier.render(seal, GL20.GL_TRIANGLE_STRIP);
    }

    /**
     * Additive pass after the units: shot trails, expanding impacts and the optional fountain
     * barrier, all with depth writes off.
     */
    private void effects(JsonValue frame, float time) {
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);      // 能量特效用加色混合
        Gdx.gl.glDepthMask(false);
        aura.bind();
        for (JsonValue shot : frame.get("shots")) {  // 弹道：沿朝向向后拖出的光迹链
            float worldX = shot.getFloat(0), worldY = shot.getFloat(1);
            if (!visible(worldX, worldY)) continue;
            // Shots: 0 and 1 position, 2 heading in radians, 3 length clamped to 24..95, 4 team.
            float heading = shot.getFloat(2), length = MathUtils.clamp(shot.getFloat(3), 24, 95f);
            boolean blue = shot.getString(4).equals("blue");
            // Quality picks 2, 3 or 4 decals per trail. At length 50 and quality 2 they sit 0, 30,
            // 60 and 90 units behind, with radii 90, 75, 60, 45 and alpha 1, .78, .56, .34.
            int taper = quality == 0 ? 2 : quality == 1 ? 3 : 4;
            for (int i = 0; i < taper; i++) {
                float back = i * length * .6f;
                glow(worldX - back * MathUtils.cos(heading), worldY - back * MathUtils.sin(heading), 95, length * (1.8f - .3f * i),
                        blue ? .30f : 1, blue ? .95f : .56f, blue ? 1 : .23f, 1f - .22f * i, false);
            }
        }
        for (JsonValue effect : frame.get("effects")) {
            float worldX = effect.getFloat(0), worldY = effect.getFloat(1);
            if (!visible(worldX, worldY)) continue;
            // Effects: 0 and 1 position, 2 start time, 3 full radius, 4 team. Radius 200 at 0.225
            // s gives progress .5, radius 130, ring alpha .5 and core alpha .33.
            float progress = MathUtils.clamp((time - effect.getFloat(2)) / .45f, 0, 1);  // 0.45 秒内扩散并淡出
            float radius = effect.getFloat(3) * (.3f + .7f * progress);
            boolean blue = effect.getString(4).equals("blue");
            glow(worldX, worldY, 30, radius, blue ? .30f : 1, blue ? .95f : .57f, blue ? 1 : .18f, 1f - progress, true);
            glow(worldX, worldY, 50, radius, 1, .87f, .5f, .66f * (1f - progress), false);   // 暖白内核
        }
        JsonValue gate = frame.get("gate");
        // The gate entry may be absent or JSON null; the frame's barrier value serves as fade.
        if (gate != null && !gate.isNull()) fountainBarrier(gate, frame.getFloat("barrier"), time);
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    /** 卸载全部场景资源。 */
    void releaseScene() {
        // Disposes terrain and props but keeps actor models. heights and gridSize stay until the
        // next load replaces them, and the next draw() snaps the camera.
        if (world != null) for (Part part : world) part.dispose();
        world = null;
        placements = null;
        for (Part[] parts : props.values()) for (Part part : parts) part.dispose();
        props.clear();
        scene = "";
        halfSize = 0;
        hasInitialCamera = false;
    }

    /** 切换场景：无冒险数据时为主世界，否则加载对应冒险区域的地形与物件摆放。 */
    private void selectScene(JsonValue adventure) {
        // Reloads only when the requested scene differs or nothing is loaded. A failed load leaves
        // world null, so the next draw() tries again.
        String requested = adventure == null ? "world" : adventure.getString("region", "");
        if (requested.equals(scene) && world != null) return;
        releaseScene();
        if (adventure == null) {
            world = load("world");
            // Desktop uploads all world textures up front and warms the listed models that exist.
            // Stamping lastSeen keeps the first sweep from dropping them at once.
            if (!mobile) for (Part part : world) part.ensureTexture(false, quality);
            // 桌面端预热常用模型；移动端按需加载。
            if (!mobile) for (String model : new String[]{"hero_pk_jianxian","hero_vagner","hero_lyra","tower_celestial_blue","tower_celestial_red","inhibitor_crystal_blue","inhibitor_crystal_red","nexus_citadel_blue","nexus_citadel_red"}) {
                if (Gdx.files.internal("models/" + model + ".mesh").exists()) for (Part part : models.computeIfAbsent(model, this::load)) { part.ensureTexture(false, quality); part.lastSeen = tick; }
            }
        } else {
            // The region name must match this fixed list before it is used in asset paths;
            // anything else throws.
            if (!requested.matches("stage_arena_(jade|flame|celestial)|world_(taoyuan|yujing|yaoyu|yunhai)")) throw new IllegalArgumentException("无效场景");
            world = load("adventure/" + requested);
            placements = new JsonReader().parse(Gdx.files.internal("adventure/" + requested + ".json").readString("UTF-8"));
        }
        scene = requested;
    }

    private void drawProps(boolean opaque, ShaderProgram shader) {
        // Placements are in units of 100 world units with z negated, so world y is -z × 100. Props
        // load through load("adventure/..."), which takes the terrain path, so their parts always
        // have bounds.
        if (placements == null) return;
        for (JsonValue prop : placements) {
            float worldX = prop.getFloat("x") * 100, worldY = -prop.getFloat("z") * 100;
            if (!visible(worldX, worldY)) continue; String type = prop.getString("type");
            float scale = prop.getFloat("scale", 1);
            Part[] parts = props.computeIfAbsent("adventure/" + type, this::load);
            boolean uploaded = false;
            float rotationY = prop.getFloat("rotY", 0);
            // The matrix and u_yaw are uploaded once per prop, before its first part of the
            // requested kind; a prop with no matching part uploads nothing.
            for (Part part : parts) if (part.opaque == opaque) {
                // 高大物件挡在英雄前方（屏幕下方）时跳过不画，避免遮住英雄。
                float span = scale * Math.max(part.bounds.getWidth(), part.bounds.getDepth()) * .5f;
                // Example: scale 1 and bounds 200 wide, 100 deep and 300 tall give span 100. The
                // part is skipped while the own unit is within 165 in x and y - worldY lies
                // between -100 and 331.
                if (part.bounds.getHeight() * scale > 120 && Math.abs(worldX - x) < span + 65 && y - worldY > -span && y - worldY < span + part.bounds.getHeight() * scale * .77f) continue;
                if (!uploaded) {
                    // rotY is in radians: it is converted to degrees for the matrix and sent as is
                    // for u_yaw.
                    matrix.set(camera.combined).translate(worldX, prop.getFloat("y") * 100, -worldY).rotate(Vector3.Y, rotationY * MathUtils.radiansToDegrees).scale(scale, scale, scale);
                    shader.setUniformMatrix("u_mvp", matrix);
                    shader.setUniformf("u_yaw", rotationY);
                    uploaded = true;
                }
                part.render(shader, morphShader, tick, 0, 0, mobile, quality, 24);
            }
        }
    }

    /**
     * Each frame: choose the scene, advance tick, find the own unit and set up the camera. Then
     * draw opaque terrain and props, alpha-tested terrain and props, shadows and rings, units and
     * additive effects, and finally sweep idle models. If the own id is missing, x and y keep
     * their last values.
     */
    void draw(JsonValue frame) {
        selectScene(frame.get("adventure"));
        tick++;
        // 每帧从快照中取自己的位置。
        for (JsonValue unit : frame.get("units")) {
            if (unit.getInt(0) == frame.getInt("id")) {
                x = unit.getFloat(3);
                y = unit.getFloat(4);
            }
        }
        // && binds tighter than ||, so the camera follows on the first frame, when locked, on
        // mobile unless detached, and always outside the main world. Otherwise the free center is
        // clamped.
        if (!hasInitialCamera || cameraLocked || mobile && !mobileCameraDetached || halfSize != 0) {
            camX = x;
            camY = y;
            hasInitialCamera = true;
        } else {
            camX = MathUtils.clamp(camX, 400f, MAP_SIZE - 400f);
            camY = MathUtils.clamp(camY, 400f, MAP_SIZE - 400f);
        }
        float time = frame.getFloat("time");
        // 缩放只在 PC 主世界生效。
        float cameraZoom = mobile || halfSize != 0 ? 1f : zoom;
        // Orthographic height is 2140 world units times zoom, and width follows the window aspect.
        // The eye sits 4700 up and 3600 toward +z of the target, which gives the tilted view.
        camera.viewportHeight = 2140 * cameraZoom;
        camera.viewportWidth = camera.viewportHeight * Gdx.graphics.getWidth() / Gdx.graphics.getHeight();
        camera.near = 1;
        camera.far = 16000;
        float eye = halfSize == 0 ? 0 : surface(camX, camY);  // 非主世界场景镜头随地面高度抬升。
        camera.position.set(camX, 4700 + eye, -camY + 3600);
        camera.up.set(0, 1, 0);
        camera.lookAt(camX, eye, -camY);
        camera.update();
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        float fog = halfSize == 0 ? 1f : 0f;  // 只有主世界开启边缘雾。
        // Desktop draws terrain with the full fragment shader, so its u_actor and u_yaw must be
        // zeroed; mobile's terrain shader lacks both.
        ShaderProgram terrain = mobile ? terrainShader : opaqueShader;
        terrain.bind();
        terrain.setUniformi("u_tex", 0);
        terrain.setUniformMatrix("u_mvp", camera.combined);
        terrain.setUniformf("u_fog", fog);
        // 移动端地形 shader 没有 u_actor/u_yaw。
        if (!mobile) { terrain.setUniformf("u_actor", 0f); terrain.setUniformf("u_yaw", 0f); }
        // 移动端：出锥超过该 tick 数就卸贴图
        int evictAfterTicks = mobile ? 600 : 3600;
        // Parts outside the frustum are not drawn, and on mobile their textures are dropped once
        // unseen for 600 ticks. The threshold applies to opaque and alpha parts alike.
        boolean hasTransparent = false;
        for (Part part : world) {
            if (!part.opaque) { hasTransparent = true; continue; }   // 带 alpha 的件留到透明遍历
            if (camera.frustum.boundsInFrustum(part.bounds)) part.render(terrain, morphShader, tick, 0, 0, mobile, quality, 24);
            else if (mobile && tick - part.lastSeen > evictAfterTicks) part.evictTexture();
        }
        if (placements != null) {
            // On mobile the bound shader is terrainShader, so opaqueShader is bound and set up
            // here. On desktop it is already bound with these uniforms from the terrain pass.
            // drawProps sends u_mvp per prop.
            if (mobile) {
                opaqueShader.bind();
                opaqueShader.setUniformi("u_tex", 0);
                opaqueShader.setUniformf("u_actor", 0f);
                opaqueShader.setUniformf("u_fog", fog);
            }
            drawProps(true, opaqueShader);
        }
        // Also runs when the scene has placements, because alpha-tested prop parts use this pass.
        if (hasTransparent || placements != null) {    // 透明地形件与物件用 alpha 测试 shader 单独一遍
            alphaShader.bind();
            alphaShader.setUniformi("u_tex", 0);
            alphaShader.setUniformMatrix("u_mvp", camera.combined);
            alphaShader.setUniformf("u_actor", 0f);
            alphaShader.setUniformf("u_fog", fog);
            alphaShader.setUniformf("u_yaw", 0f);
            if (hasTransparent) for (Part part : world) {
                if (part.opaque) continue;
                if (camera.frustum.boundsInFrustum(part.bounds)) part.render(alphaShader, morphShader, tick, 0, 0, mobile, quality, 24);
                else if (mobile && tick - part.lastSeen > evictAfterTicks) part.evictTexture();
            }
            drawProps(false, alphaShader);
        }
        shadows(frame, time);
        // Only units with flag 19 set, in view and with a non-empty model key (index 15) are
        // drawn.
        visibleUnits.clear(); for (JsonValue unit : frame.get("units")) {
            float worldX = unit.getFloat(3), worldY = unit.getFloat(4);
            if (unit.getBoolean(19) && visible(worldX, worldY)) {
                String model = unit.getString(15);
                if (!model.isEmpty()) visibleUnits.add(unit);
            }
        }
        // 移动端把同模型、同 clip、相近相位的单位排在一起，减少 shader 切换。
        if (mobile && visibleUnits.size() > 2) visibleUnits.sort((a, b) -> {
            // Orders by model key, then clip (index 17), then phase (index 18) in 1/40 steps.
            // Units sharing a mesh and pose pair then render back to back and hit
            // Part.interpolate's cache.
            int cmp = a.getString(15).compareTo(b.getString(15));
            if (cmp != 0) return cmp;
            cmp = Integer.compare(a.getInt(17), b.getInt(17));
            if (cmp != 0) return cmp;
            return Integer.compare(Math.round(a.getFloat(18) * 40f),
                    Math.round(b.getFloat(18) * 40f));
        });
        ShaderProgram previousActor = null;
        for (int unitIndex = 0; unitIndex < visibleUnits.size(); unitIndex++) {
            JsonValue unit = visibleUnits.get(unitIndex);
            float worldX = unit.getFloat(3), worldY = unit.getFloat(4);
            String model = unit.getString(15);
            Part[] parts = models.computeIfAbsent(model, this::load);
            float halfLength = unit.getFloat(16);
            // Facing (index 8, radians) plus 90°. The same angle in radians goes to u_yaw so
            // normals turn with the model. Index 12 is a height offset above the terrain.
            float yaw = 90f + unit.getFloat(8) * MathUtils.radiansToDegrees;
            float yawRad = yaw * MathUtils.degreesToRadians;
            matrix.set(camera.combined).translate(worldX, unit.getFloat(12) + surface(worldX, worldY), -worldY).rotate(Vector3.Y, yaw).scale(halfLength, halfLength, halfLength);
            int clip = unit.getInt(17);
            float phase = unit.getFloat(18);
            // Mobile non-hero units quantize their phase in tenths instead of 24ths, so nearby
            // phases share one upload.
            int keyframes = mobile && !unit.getString(1).equals("hero") ? 10 : 24;
            // shader 变化时才重新绑定并上传常量 uniform。
            for (Part part : parts) {
                ShaderProgram partShader = part.gpuMorph ? morphShader : opaqueShader;
                // Rebinds and sends the constant uniforms only when the shader changes. u_mvp and
                // u_yaw change per unit, so they are sent for every part.
                if (partShader != previousActor) {
                    previousActor = partShader;
                    previousActor.bind();
                    previousActor.setUniformi("u_tex", 0);
                    previousActor.setUniformf("u_actor", 1f);
                    previousActor.setUniformf("u_fog", 0f);
                }
                previousActor.setUniformMatrix("u_mvp", matrix);
                previousActor.setUniformf("u_yaw", yawRad);
                // CPU-interpolated parts draw with opaqueShader, which is previousActor for them;
                // morph parts use morphShader.
                part.render(opaqueShader, morphShader, tick, clip, phase, mobile, quality, keyframes);
            }
        }
        effects(frame, time);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        // 定期清扫久未渲染的角色模型。
        int modelSweepInterval = mobile ? 300 : 600;
        int modelIdleTicks = mobile ? 900 : 3600;
        // Every 300 ticks on mobile (600 on desktop), models unseen for more than 900 (3600) ticks
        // are disposed. The preview model counts as seen whenever preview() renders it.
        if (tick % modelSweepInterval == 0) {
            java.util.Iterator<Part[]> modelIt = models.values().iterator();
            while (modelIt.hasNext()) {
                Part[] heldParts = modelIt.next();
                if (tick - heldParts[0].lastSeen > modelIdleTicks) {
                    for (Part heldPart : heldParts) heldPart.dispose();
                    modelIt.remove();
                }
            }
        }
    }

    /**
     * Disposes actor models, then scene resources, then the shaders and shared meshes; the Arena
     * must not draw afterwards.
     */
    public void dispose() {
        for (Part[] parts : models.values()) for (Part part : parts) part.dispose();
        releaseScene();
        models.clear();
        terrainShader.dispose();
        opaqueShader.dispose();
        morphShader.dispose();
        alphaShader.dispose();
        aura.dispose();
        plane.dispose();
        barrier.dispose();
        seal.dispose();
    }
}
