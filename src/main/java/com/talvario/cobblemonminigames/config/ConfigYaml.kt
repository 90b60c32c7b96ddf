package com.talvario.cobblemonminigames.config

import java.io.Writer
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

/**
 * Writes config maps as block-style YAML, one key per line, so the files stay easy to edit by hand.
 */
object ConfigYaml {
    fun dump(data: Map<*, *>, writer: Writer) {
        val options = DumperOptions().apply {
            // BLOCK style puts nested maps and lists on their own indented lines instead of inline
            // braces.
            defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
        }
        Yaml(options).dump(data, writer)
    }
}
