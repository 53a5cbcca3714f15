import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * ${tableComment!}
 *
 * @author ${author!}
 */
@Data
public class ${modelNameUpperCamel} {
<#list columns as column>

    /**
     * ${column.columnComment!}
     */
    private ${column.javaType} ${column.fieldName};
</#list>
}
