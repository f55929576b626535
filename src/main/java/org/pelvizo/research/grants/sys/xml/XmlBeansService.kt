package org.pelvizo.research.grants.sys.xml

import org.apache.xmlbeans.XmlBeans
import org.apache.xmlbeans.XmlError
import org.apache.xmlbeans.XmlException
import org.apache.xmlbeans.XmlObject
import org.apache.xmlbeans.XmlOptions
import org.springframework.core.io.Resource
import org.springframework.stereotype.Service

@Service
class XmlBeansService {
    /**
     * The errors are those collected by the error listener of [options], which the caller sets.
     * The schemas are compiled together, so imports among them resolve.
     */
    fun validateXml(
        xml: Resource,
        namespace: String,
        schemas: Set<Resource>,
        options: XmlOptions,
    ): List<XmlError> {
        val errors = options.errorListener
        try {
            val schemaDocuments = schemas.map { schema -> schema.inputStream.use { XmlObject.Factory.parse(it, options) } }
            val typeSystem = XmlBeans.compileXsd(schemaDocuments.toTypedArray(), XmlBeans.getBuiltinTypeSystem(), options)
            val documentType = typeSystem.documentTypes().firstOrNull { it.documentElementName.namespaceURI == namespace }
            if (documentType == null) {
                errors.add(XmlError.forMessage("No schema defines namespace $namespace."))
            } else {
                val typeLoader = XmlBeans.typeLoaderUnion(typeSystem, XmlBeans.getBuiltinTypeSystem())
                xml.inputStream.use { typeLoader.parse(it, documentType, options) }.validate(options)
            }
        } catch (exception: XmlException) {
            // A parse failure may throw without reporting to the listener.
            if (errors.isEmpty()) {
                errors.add(exception.error ?: XmlError.forMessage(exception.message))
            }
        }
        return errors.toList()
    }
}
