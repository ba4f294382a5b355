package data;

/** 模块的工具分组（"all" 表示全部分组）。 */
public class ToolGroups {
    public static final String[] NAMES = {"fs", "shell", "card", "sys"};
}
