/*
 * Chooses which field-change handler processes a property, either from the property's metadata
 * class or from a stored one-letter type code. Both methods start from a plain
 * CommonFieldChangeHandle and replace it only when a case matches, so the result is never null.
 * Each call builds a new handler instance, and no state is shared between calls.
 */
package kd.scm.malcore.util.prodinfochange.factory;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.CollectionProperty;
import kd.bos.dataentity.metadata.clr.ComplexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PictureProp;
import kd.scm.malcore.util.prodinfochange.enums.ProdInfoChangeTypeEnum;
import kd.scm.malcore.util.prodinfochange.handle.CommonFieldChangeHandle;
import kd.scm.malcore.util.prodinfochange.handle.Impl.BaseDataPropChangeHandleImpl;
import kd.scm.malcore.util.prodinfochange.handle.Impl.DecimalPropChangeHandleImpl;
import kd.scm.malcore.util.prodinfochange.handle.Impl.EntryPropChangeHandleImpl;
import kd.scm.malcore.util.prodinfochange.handle.Impl.PicturePropChangeHandleImpl;
import kd.scm.malcore.util.prodinfochange.handle.Impl.ProdAttributeEntryChangeHandleImpl;

public class MalProdInfoChangeFactory {
    private static final String PRODATTRIBUTEENTRY = "prodattributeentry";
    public static CommonFieldChangeHandle getFieldChangeHandleByProperty(IDataEntityProperty property){
        CommonFieldChangeHandle commonFieldChangeHandle =  new CommonFieldChangeHandle();
        // Branches are tried in order and the first match wins, so a property that is both a
        // collection and a picture or base-data type is handled as an entry. Properties matching
        // no branch, such as text, date or boolean fields, keep the common handler.
        if(property instanceof CollectionProperty || property instanceof EntryProp){
            //分录
            commonFieldChangeHandle = new EntryPropChangeHandleImpl();
            // The attribute-entry override applies only inside the collection branch, to a
            // collection property with exactly this name.
            if (PRODATTRIBUTEENTRY.equals(property.getName())){
                commonFieldChangeHandle = new ProdAttributeEntryChangeHandleImpl();
            }
        }else if(property instanceof PictureProp) {
            //图片:
            commonFieldChangeHandle = new PicturePropChangeHandleImpl();
        }else if(property instanceof ComplexProperty || property instanceof BasedataProp){
            //基础资料字段
            commonFieldChangeHandle = new BaseDataPropChangeHandleImpl();
        }else if (property instanceof DecimalProp){
            //数字字段
            commonFieldChangeHandle = new DecimalPropChangeHandleImpl();
        }
        return commonFieldChangeHandle;
    }

    /**
     *  根据字段类型返回处理handle
     */
    public static CommonFieldChangeHandle getFieldChangeHandleByInfoType(String infoType){
        // Decodes the code through fromVal, so an unknown code becomes UNKNOW and a null code
        // throws NullPointerException there.
        CommonFieldChangeHandle commonFieldChangeHandle =  new CommonFieldChangeHandle();
        ProdInfoChangeTypeEnum prodInfoChangeTypeEnum = ProdInfoChangeTypeEnum.fromVal(infoType);
        // Only the codes "Z", "P", "E" and "N" get specialized handlers. This path never yields
        // the attribute-entry handler, so a change recorded for that entry is processed by the
        // plain entry handler.
        switch (prodInfoChangeTypeEnum){
            case BASEDATA:
                commonFieldChangeHandle = new BaseDataPropChangeHandleImpl();
                break;
            case PICTURE:
                //图片:
                commonFieldChangeHandle = new PicturePropChangeHandleImpl();
                break;
            case ENTRY:
                commonFieldChangeHandle = new EntryPropChangeHandleImpl();
                break;
            case NUM:
                commonFieldChangeHandle = new DecimalPropChangeHandleImpl();
                break;
            default:
                break;
        }
        return commonFieldChangeHandle;
    }

}
